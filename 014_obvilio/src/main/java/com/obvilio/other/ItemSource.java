package com.obvilio.other;

/**
 * Data contract for items shown in the trading list / detail views.
 */
public abstract class ItemSource {

	/**
	 * Static, so every subclass shares one value, and a change made through one source affects all
	 * of them.
	 */
	protected static int defaultStyle = 4;

	/**
	 * A single shared three-slot array for all sources. Its slots start as null.
	 */
	public static String[] labels = new String[3];

    /** Re-fetch the item data. */
    public abstract void reload();

    /** Total number of entries. */
    public abstract int size();

    /** Description text of the given item. */
    public abstract String nameAt(int index);

    /** Smallest quantity that can be chosen for the given item. */
    public abstract int countAt(int index);

    /** Largest quantity that can be chosen for the given item. */
    public abstract int priceAt(int index);

    /** Result message for the chosen quantity (null returns to the list). */
    public abstract String detailAt(int index, int popupIndex);

    /**
     * Returns {name, price} for the list row.
     */
    public abstract String[] fieldsAt(int index);

    /**
     * Returns the 3 lines {line1, line2, line3} shown in the quantity popup.
     */
    public abstract String[] pageAt(int index, int popupIndex);

    /** False for the indices 0 and 4. */
    public boolean isSelectable(int itemIndex) {
        switch (itemIndex) {
            case 0:
            case 4:
                return false;
            default:
                return true;
        }
    }
}
