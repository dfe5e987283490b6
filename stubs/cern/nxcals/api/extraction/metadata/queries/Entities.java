// Stand-in for the new store's entity query: only "id equals" is asked for.
package cern.nxcals.api.extraction.metadata.queries;

public final class Entities {
    private long id;

    private Entities() {
    }

    public static Entities suchThat() {
        return new Entities();
    }

    public Entities id() {
        return this;
    }

    public Entities eq(long id) {
        this.id = id;
        return this;
    }

    public long getId() {
        return id;
    }
}
