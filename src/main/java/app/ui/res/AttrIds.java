package app.ui.res;

/** Attribute resource id. */
public abstract class AttrIds {
    /**
     * This id also appears at position 50 of StyleableIds.STYLEABLE_LOWER_N, so renumbering it
     * means updating that array as well.
     */
    public static final int attrId = 2130968836;
}
