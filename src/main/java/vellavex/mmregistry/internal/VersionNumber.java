/*
 * Holds a version as a sequence of integer segments, built from a dotted string or a packed
 * integer, and orders versions segment by segment. Comparison reads missing trailing segments as
 * zero, while equals and hashCode compare the stored arrays exactly.
 */
package vellavex.mmregistry.internal;

import java.util.Arrays;
import java.util.stream.Collectors;

public class VersionNumber implements Comparable<VersionNumber> {
    private final int[] _segments;

    public static VersionNumber parse(final String s) {
        try {
            // Each dot-separated part becomes one segment, so "1.2.3" gives [1, 2, 3]. A
            // non-numeric part fails the whole parse, and the input is named in the message.
            final int[] segments = Arrays.stream(s.split("\\.")).mapToInt(Integer::valueOf).toArray();
            return new VersionNumber(segments);
        } catch (final NumberFormatException e) {
            throw new NumberFormatException("invalid version: " + s);
        }
    }

    // integer form: major * 1000000 + minor * 1000 + micro
    public static VersionNumber parse(final Integer i) {
        // For example, 2003004 gives 2003004 / 1000000 = 2, then 3004 / 1000 = 3, then 2003004 %
        // 1000 = 4, which is version 2.3.4.
        final int[] segments = new int[] {
                i / 1_000_000,
                i % 1_000_000 / 1_000,
                i % 1_000,
        };
        return new VersionNumber(segments);
    }

    private VersionNumber(final int[] segments) {
        this._segments = segments;
    }

    public static boolean isInRange(final VersionNumber lowerBound, final VersionNumber version, final VersionNumber upperBound) {
        // Both bounds are inclusive.
        if ((lowerBound.compareTo(version) <= 0) && (upperBound.compareTo(version) >= 0)) {
            return true;
        }
        return false;
    }

    public VersionNumber pad(final int requiredSegments) {
        if (this._segments.length >= requiredSegments) {
            return this;
        }

        // Arrays.copyOf fills the added segments with zeros, so 1.2 padded to 3 becomes 1.2.0.
        return new VersionNumber(Arrays.copyOf(this._segments, requiredSegments));
    }

    @Override
    public int compareTo(final VersionNumber o) {
        final int length = Math.max(this._segments.length, o._segments.length);

        for (int i = 0; i < length; i++) {
            // A shorter version reads as zero past its end, so 1.2 and 1.2.0 compare equal.
            // Segments compare as numbers, so 1.10 ranks above 1.9.
            final int s1 = (this._segments.length > i) ? this._segments[i] : 0;
            final int s2 = (o._segments.length > i) ? o._segments[i] : 0;

            final int result = Integer.compare(s1, s2);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this._segments);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VersionNumber other = (VersionNumber) obj;
        return Arrays.equals(this._segments, other._segments);
    }

    @Override
    public String toString() {
        // Prints only the stored segments, so 1.2 and 1.2.0 print differently even though they
        // compare equal.
        return Arrays.stream(this._segments).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}
