/*
 * Verifies a variable by comparing only its record counts from the NXCALS and CALS extractors over
 * the metadata time range, without comparing any values. The bean exists only under the
 * shallowVerification profile. verify builds a VerifiedVariable from both counts, their absolute
 * difference and whether that difference is zero.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.backport.migration.verifier.domain.VerifiedVariable;

import java.util.concurrent.ForkJoinPool;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("shallowVerification")
public class ShallowVerifier extends AbstractVerifier {
    private static final Logger log = LoggerFactory.getLogger(ShallowVerifier.class);

    public ShallowVerifier(@Qualifier("nxcalsDataExtractor") DataExtractor nxcalsExtractor, @Qualifier("stlDataExtractor") DataExtractor calsExtractor,
                           ForkJoinPool pool) {
        super(nxcalsExtractor, calsExtractor, pool);
    }

    @Override
    protected VerifiedVariable verify(Metadata metadata, Variable variable) {
        // The pair key holds the NXCALS count and the value holds the CALS count; the constructor
        // below takes the CALS count first. For example, NXCALS 10 and CALS 7 give diff 3 and a
        // false match.
        Pair<Long, Long> data = getData(metadata, variable);
        long diff = Math.abs(data.getKey() - data.getValue());
        return new VerifiedVariable(variable, data.getValue(), data.getKey(), diff, (diff == 0));
    }

    private Pair<Long, Long> getData(Metadata metadata, Variable variable) {
        return Pair.of(getData(getNxcalsExtractor(), metadata, variable), getData(getCalsExtractor(), metadata, variable));
    }

    /**
     * Times a single count call in wall-clock milliseconds for the debug log; the count itself is
     * returned unchanged.
     */
    private long getData(DataExtractor extractor, Metadata metadata, Variable variable) {
        long start = System.currentTimeMillis();
        long count = extractor.count(metadata, variable);
        log.debug("{}: got variable {} data ({}) in {} ms between {} and {}",
                extractor,
                variable.getVariableName(),
                count,
                System.currentTimeMillis() - start,
                metadata.getFrom(), metadata.getTo());

        return count;
    }
}
