// Stand-in for the new store's entity: its key values.
package cern.nxcals.api.domain;

import java.util.Map;

public class Entity {
    private final Map<String, Object> entityKeyValues;

    public Entity(Map<String, Object> entityKeyValues) {
        this.entityKeyValues = entityKeyValues;
    }

    public Map<String, Object> getEntityKeyValues() {
        return entityKeyValues;
    }
}
