/*
 * Pairs the metadata of one period with the variables checked in it, with generated getters and
 * equality.
 */
package cern.nxcals.backport.migration.verifier.domain;

import java.util.List;

import lombok.Data;

@Data
public class VerificationInput {
    private final Metadata metadata;
    private final List<Variable> variables;

    public VerificationInput(Metadata metadata, List<Variable> variables) {
        this.metadata = metadata;
        this.variables = variables;
    }
}
