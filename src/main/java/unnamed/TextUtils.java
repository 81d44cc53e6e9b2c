package unnamed;

public final class TextUtils
{
    private TextUtils() {
    }

    /**
     * The first n characters, or the whole string when it is shorter.
     */
    public static String take(int n, String s) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    public static boolean contains(String s, char c) {
        return s.indexOf(c) >= 0;
    }

    public static boolean isBlank(String s) {
        return s.isBlank();
    }
}
