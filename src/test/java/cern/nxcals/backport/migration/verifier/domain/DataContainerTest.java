/*
 * Pins down DataContainer equality: two containers match when their stamps and values match.
 * Arrays compare by content even across boxed and primitive forms, and the hash codes agree across
 * those forms too. Scalar values of different classes, such as Integer and Long, never match.
 */
package cern.nxcals.backport.migration.verifier.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DataContainerTest {
    @Test
    void equalWhenStampAndValueMatch() {
        assertEquals(new DataContainer(1, 2.5), new DataContainer(1, 2.5));
        assertEquals(new DataContainer(1, null), new DataContainer(1, null));
        // A boxed Long[] equals a primitive long[] holding the same elements.
        assertEquals(new DataContainer(1, new Long[] {1L, 2L}), new DataContainer(1, new long[] {1L, 2L}));
        assertEquals(new DataContainer(1, new Boolean[] {true}).hashCode(),
                new DataContainer(1, new boolean[] {true}).hashCode());
    }

    @Test
    void differentWhenStampValueOrValueClassDiffer() {
        assertNotEquals(new DataContainer(1, 2.5), new DataContainer(2, 2.5));
        assertNotEquals(new DataContainer(1, 2.5), new DataContainer(1, null));
        // Integer 1 and Long 1 differ because the value class is part of equality.
        assertNotEquals(new DataContainer(1, 1), new DataContainer(1, 1L));
        assertNotEquals(new DataContainer(1, new double[] {1}), new DataContainer(1, new double[] {2}));
    }
}
