/*
 * Generic contract to read the inputs of one instance and system, and to store their results.
 */
package cern.nxcals.backport.migration.verifier.dao;

import java.util.Collection;
import java.util.List;

public interface VerificatorDao<I, R> {
    List<I> getInputsFor(int instanceId, String system);
    void recordVerificationResults(Collection<R> results);
}
