/*
 * Maps a list of inputs to a list of verification results.
 */
package cern.nxcals.backport.migration.verifier.service;

import java.util.List;

public interface Verifier<I, R> {
    List<R> verify(List<I> input);
}
