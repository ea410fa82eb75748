package app.util;

public abstract class Strings {

    /**
     * Joins the parts with sep between them, e.g. ["12","34"] and "," give "12,34".
     */
    public static String join(String[] parts, String sep) {
        return String.join(sep, parts);
    }
}
