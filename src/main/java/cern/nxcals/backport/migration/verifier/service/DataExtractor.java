/*
 * Reads one variable's data for a metadata window from one store: extract returns the records as a
 * set, and count returns a record count.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;

import java.util.Set;

public interface DataExtractor {
    Set<DataContainer> extract(Metadata metadata, Variable variable);
    long count(Metadata metadata, Variable variable);
}
