// Stand-in for the new store's query stage that takes the system and the time window.
package cern.nxcals.api.extraction.data.builders.fluent;

import cern.nxcals.api.extraction.data.builders.DataQuery;

import java.time.Instant;

public class TimeStartStage<T> {
    private final DataQuery query;
    private final T next;

    public TimeStartStage(DataQuery query, T next) {
        this.query = query;
        this.next = next;
    }

    public TimeStartStage<T> system(String system) {
        query.setSystem(system);
        return this;
    }

    public TimeStartStage<T> startTime(Instant start) {
        query.setStart(start);
        return this;
    }

    public T endTime(Instant end) {
        query.setEnd(end);
        return next;
    }
}
