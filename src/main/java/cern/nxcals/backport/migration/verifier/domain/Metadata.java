/*
 * Immutable description of one verification period, built through a Lombok builder. Equality uses
 * only id. Leaving from, to or systemName null makes construction throw a NullPointerException.
 */
package cern.nxcals.backport.migration.verifier.domain;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@Builder(toBuilder = true)
@EqualsAndHashCode(of = "id")
@ToString(of = {"entityId", "from", "to", "systemName"})
public class Metadata {
    private final long id;
    private final long entityId;
    private final long schemaId;
    private final long partitionId;
    @NonNull
    private final Instant from;
    @NonNull
    private final Instant to;
    @NonNull
    private final String systemName;
    private final String migType;
    private final Instant obtainedAt;

}
