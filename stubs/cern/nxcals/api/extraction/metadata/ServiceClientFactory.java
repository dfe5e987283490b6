// Stand-in for the new store's metadata client: entities are read from entities.json in the store
// folder, one JSON row each: {"id": 1, "keyValues": {"device": "A"}}.
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.data.builders.DataQuery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.spark.sql.SparkSession;

public final class ServiceClientFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ServiceClientFactory() {
    }

    public static EntityService createEntityService() {
        return condition -> {
            // Unlike the library, whose service asks the remote metadata server, this stub reads
            // entities.json under the store folder set in the active Spark session.
            String store = SparkSession.active().conf().get(DataQuery.STORE_PROPERTY);
            try {
                for (String line : Files.readAllLines(Paths.get(store, "entities.json"))) {
                    JsonNode entity = line.isBlank() ? null : MAPPER.readTree(line);
                    if (entity != null && entity.get("id").asLong() == condition.getId()) {
                        return Optional.of(new Entity(MAPPER.convertValue(entity.get("keyValues"), Map.class)));
                    }
                }
                return Optional.empty();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
