// Stand-in for the new store's entity metadata service.
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.metadata.queries.Entities;

import java.util.Optional;

public interface EntityService {
    Optional<Entity> findOne(Entities condition);
}
