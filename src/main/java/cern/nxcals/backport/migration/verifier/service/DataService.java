/*
 * Supplies the verification inputs for an instance and system, and stores the verifier's results.
 */
package cern.nxcals.backport.migration.verifier.service;

import java.util.Collection;
import java.util.List;

public interface DataService<I, R> {
    List<I> getInputConfigs(int instanceId, String systemName);

    void recordVerificationResults(Collection<R> results);
}
