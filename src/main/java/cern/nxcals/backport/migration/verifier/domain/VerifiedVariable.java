/*
 * Immutable outcome of checking one variable: the CALS and NXCALS record counts, a not-equal count
 * and the match flag, with getters, equals, hashCode and toString generated by Lombok's @Data.
 */
package cern.nxcals.backport.migration.verifier.domain;

import lombok.Data;

@Data
public class VerifiedVariable {

    private final Variable variable;
    private final long calsRecords;
    private final long nxcalsRecords;
    /**
     * DeepVerifier fills this with the absolute gap between the two counts, not a count of records
     * whose content differs.
     */
    private final long notEqualRecords;
    private final boolean equal;

    public VerifiedVariable(Variable variable,
            long calsRecords,
            long nxcalsRecords,
            long notEqualRecords,
            boolean equal) {
        this.variable = variable;
        this.calsRecords = calsRecords;
        this.nxcalsRecords = nxcalsRecords;
        this.notEqualRecords = notEqualRecords;
        this.equal = equal;
    }
}
