/*
 * Loads verification inputs through the DAO and cuts each input's time range into consecutive
 * windows, giving one input per window; the subclass's nextEnd sets where each window ends.
 * Results go back through the same DAO inside a Spring transaction.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.dao.VerificatorDao;
import cern.nxcals.backport.migration.verifier.domain.Metadata;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
abstract class AbstractDataService<I, R> implements DataService<I, R> {
    private final VerificatorDao<I, R> configDao;

    @Override
    public List<I> getInputConfigs(int instanceId, String systemName) {
        // Each DAO input can expand into several inputs or none; the order follows the DAO order,
        // then window order.
        List<I> input = configDao.getInputsFor(instanceId, systemName);
        return input.stream()
                .flatMap(this::split)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void recordVerificationResults(Collection<R> results) {
        configDao.recordVerificationResults(results);
    }

    protected abstract Metadata toMetadata(I input);

    protected abstract I createFrom(Metadata metadata, I input);

    protected abstract Instant nextEnd(Instant start, Instant to);


    /**
     * Starts one nanosecond after the previous inclusive end, so windows neither overlap nor leave
     * gaps.
     */
    protected Instant nextStart(Instant previousEnd) {
        return previousEnd.plusNanos(1);
    }

    private Stream<I> split(I input) {
        Metadata md = toMetadata(input);
        List<I> ret = new ArrayList<>();

        Instant start = md.getFrom();
        Instant end = nextEnd(start, md.getTo());

        // Only the first window is checked: if nextEnd returns a time before from, the input
        // yields no windows.
        if (start.isAfter(end)) {
            return Stream.empty();
        }

        // A do-while, so a valid range always yields at least one window, and the loop stops once
        // the next start is not before to. For example, with from 00:00, to 02:30, and a nextEnd
        // that gives one-hour windows ending a nanosecond early and clamped to to, the windows are
        // 00:00 to 00:59:59.999999999, 01:00 to 01:59:59.999999999, and 02:00 to 02:30.
        do {
            ret.add(createFrom(md.toBuilder().from(start).to(end).build(), input));
            start = nextStart(end);
            end = nextEnd(start, md.getTo());
        } while (start.isBefore(md.getTo()));

        return ret.stream();
    }


    public AbstractDataService(VerificatorDao<I, R> configDao) {
        this.configDao = configDao;
    }
}
