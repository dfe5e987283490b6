/*
 * Per-year and per-system verification percentages, with generated getters, equality and string
 * form.
 */
package cern.nxcals.backport.migration.verifier.domain;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class Statistics {
    private final int year;
    private final String system;

    private final double percVerifiedRecords;
    private final double percNotEqualsRecords;
}
