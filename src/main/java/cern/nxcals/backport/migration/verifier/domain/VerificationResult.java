/*
 * Outcome of verifying one period: non-null metadata, the verified variables and an optional error
 * message.
 */
package cern.nxcals.backport.migration.verifier.domain;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang.StringUtils;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@ToString(of = {"metadata", "errorMessage"})
public class VerificationResult {
    @NonNull
    private final Metadata metadata;
    private final Collection<VerifiedVariable> verifiedVariables;
    private final String errorMessage;

    // The message is cut to at most 4000 characters, ending in "...", and a null message stays
    // null.
    public String getErrorMessage() {
        return StringUtils.abbreviate(errorMessage, 4000);
    }
}
