/*
 * Pairs a timestamp with a value so that records can be compared. Equality and hashing unwrap
 * arrays to their primitive form, so wrapper and primitive arrays with the same content match.
 */
package cern.nxcals.backport.migration.verifier.domain;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.util.ObjectUtils;

public class DataContainer {
    final long stamp;
    final Object value;

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) return false;

        DataContainer that = (DataContainer) obj;
        if (stamp != that.stamp) return false;

        // This also covers both values being null.
        if (value == that.value) return true;
        if (value == null || that.value == null) return false;

        // arrays of wrappers and of primitives are compared by their primitive content
        if (ObjectUtils.isArray(value) && ObjectUtils.isArray(that.value)) {
            // For example, Integer[]{1, 2} and int[]{1, 2} both become int[]{1, 2} and compare
            // equal.
            return Objects.deepEquals(ArrayUtils.toPrimitive(value), ArrayUtils.toPrimitive(that.value));
        } else {
            // Non-array values must also have exactly the same class.
            return (Objects.deepEquals(value, that.value) && value.getClass() == that.value.getClass());
        }
    }

    @Override
    public int hashCode(){
        // Arrays are unwrapped the same way as in equals, so objects that are equal also hash
        // alike.
        return new HashCodeBuilder(17, 31).
                append(stamp).
                append(ObjectUtils.isArray(value) ? ArrayUtils.toPrimitive(value) : value).
                build();
    }

    public DataContainer(long stamp, Object value) {
        this.stamp = stamp;
        this.value = value;
    }
}
