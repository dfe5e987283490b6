// Stand-in for the new store's entity: its id and key values.
package cern.nxcals.api.domain;

import java.util.Map;

public class Entity {
    private final long id;
    private final Map<String, Object> entityKeyValues;

    public Entity(long id, Map<String, Object> entityKeyValues) {
        this.id = id;
        this.entityKeyValues = entityKeyValues;
    }

    public long getId() {
        return id;
    }

    public Map<String, Object> getEntityKeyValues() {
        return entityKeyValues;
    }
}
