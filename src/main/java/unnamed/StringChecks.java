/*
 * Static string helpers: a prefix test that can ignore case, and an equality test that accepts
 * null.
 */
package unnamed;

import java.util.Objects;

public final class StringChecks
{
    private StringChecks() {
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // regionMatches returns false when prefix is longer than s, rather than throwing.
        return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * Equality that takes null.
     */
    public static boolean isEqual(String a, String b) {
        return Objects.equals(a, b);
    }
}
