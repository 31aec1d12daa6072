package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * One rule of an {@link ExclusionList}: a value that a path is matched against, for one operating system or (when
 * none is given) for all. Exclusions order by kind, value and operating system, consistently with equality, so that a
 * sorted set holds each rule once.
 */
public abstract class AExclusion implements Comparable<AExclusion> {

    /**
     * Class name comes first so rules of different kinds with equal values stay apart. An
     * unrestricted rule sorts as -1, before every operating system.
     */
    private static final Comparator<AExclusion> ORDER = Comparator
            .comparing((AExclusion e) -> e.getClass().getName())
            .thenComparing(AExclusion::getValue)
            .thenComparing(e -> e.getOsRestriction().map(Os::ordinal).orElse(-1));

    private final String value;
    private final Optional<Os> osRestriction;

    protected AExclusion(String value, Optional<Os> osRestriction) {
        this.value = Objects.requireNonNull(value, "value");
        this.osRestriction = Objects.requireNonNull(osRestriction, "osRestriction");
    }

    public String getValue() {
        return value;
    }

    public Optional<Os> getOsRestriction() {
        return osRestriction;
    }

    /**
     * @return true when the rule applies on the operating system and the path matches it
     */
    public boolean isExcluded(String path, Os os) {
        // A rule for another operating system never matches. An unrestricted rule is checked on
        // every system.
        if (osRestriction.isPresent() && osRestriction.get() != os) {
            return false;
        }
        return matches(path);
    }

    /**
     * @param path the path, never null
     */
    protected abstract boolean matches(String path);

    @Override
    public int compareTo(AExclusion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AExclusion other = (AExclusion) obj;
        return value.equals(other.value) && osRestriction.equals(other.osRestriction);
    }

    @Override
    public int hashCode() {
        // The class name is hashed, as equals compares classes, so rules of different kinds with
        // the same value stay distinct.
        return Objects.hash(getClass().getName(), value, osRestriction);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + value + ", os=" + osRestriction.map(Os::toString).orElse("any") + "]";
    }
}
