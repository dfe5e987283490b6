/*
 * Tests, without a database, how the DAO merges the results of several slices of one check into a
 * single update bean. Two slices of check 5, plus an error-only result for it, must merge into one
 * bean. That bean sums the counts and joins the errors, while check 6 gets its own bean.
 */
package cern.nxcals.backport.migration.verifier.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.domain.VerificationResult;
import cern.nxcals.backport.migration.verifier.domain.VerifiedVariable;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class VerificatorDaoRulesTest {
    /**
     * The null first argument is enough because only mergeAndConvert is called.
     */
    private final VariableVerificatorDao dao = new VariableVerificatorDao(null, 1);

    @Test
    void mergesTheSlicesOfOneCheckIntoOneUpdate() {
        Variable variable = new Variable(1, "VAR", 1, "t", null, null);
        Instant day = Instant.parse("2026-12-01T00:00:00Z");
        // first and second share id 5 as two slices of one check; other differs only by id 6.
        Metadata first = Metadata.builder().id(5).from(day).to(day.plusSeconds(10)).systemName("S").obtainedAt(day).build();
        Metadata second = first.toBuilder().from(day.plusSeconds(11)).to(day.plusSeconds(20)).build();
        Metadata other = first.toBuilder().id(6).build();

        // For id 5, old records sum to 5+7=12, new to 4+7=11 and unequal to 1+0=1. The errors "a"
        // and "b" are joined and the null error is skipped.
        List<AbstractVerificatorDao.VerificationBean> beans = dao.mergeAndConvert(List.of(
                new VerificationResult(first, List.of(new VerifiedVariable(variable, 5, 4, 1, false)), "a"),
                new VerificationResult(second, List.of(new VerifiedVariable(variable, 7, 7, 0, true)), null),
                new VerificationResult(second, List.of(), "b"),
                new VerificationResult(other, List.of(), null)));

        // One bean per check id: 5 and 6.
        assertEquals(2, beans.size());
        AbstractVerificatorDao.VerificationBean merged = beans.stream().filter(b -> b.getId() == 5).findFirst().get();
        assertEquals(List.of(12L, 11L, 1L), List.of(merged.getCalsRecords(), merged.getNxcalsRecords(),
                merged.getNotEqualRecords()));
        assertEquals("a,b", merged.getErrorMessage());
    }
}
