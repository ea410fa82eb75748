package app.compare;

/**
 * Chained comparison: the first comparison that finds a difference decides, later ones are skipped.
 */
public class CompareBuilder {
    private int result = 0;

    public CompareBuilder compareBooleans(boolean a, boolean b) {
        if (result == 0) {
            result = Boolean.compare(a, b);
        }
        return this;
    }

    public CompareBuilder compareDoubles(double a, double b) {
        if (result == 0) {
            result = Double.compare(a, b);
        }
        return this;
    }

    public CompareBuilder compare(String a, String b) {
        if (result == 0) {
            result = a.compareTo(b);
        }
        return this;
    }

    public int getResult() {
        return result;
    }
}
