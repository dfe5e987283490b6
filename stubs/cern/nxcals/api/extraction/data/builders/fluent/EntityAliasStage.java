// Stand-in for the new store's query stage by entity.
package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.extraction.data.builders.DataQuery;

public class EntityAliasStage {
    private final DataQuery query;

    public EntityAliasStage(DataQuery query) {
        this.query = query;
    }

    public KeyValueStage entity() {
        return new KeyValueStage(query);
    }
}
