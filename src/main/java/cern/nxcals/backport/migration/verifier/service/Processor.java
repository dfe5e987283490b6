/*
 * Declares one entry point that starts a processing run.
 */
package cern.nxcals.backport.migration.verifier.service;

public interface Processor {
    void startProcessing();
}
