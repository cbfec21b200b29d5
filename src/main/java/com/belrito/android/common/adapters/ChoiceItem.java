package com.belrito.android.common.adapters;

/**
 * The choice item.
 */
public final class ChoiceItem {

    /** The value. */
    private int value;

    /** The text. */
    private String text;

    /** The checked. */
    private boolean checked;

    /**
     * Instantiates a new choice item.
     * 
     * @param text
     *            the text
     * @param value
     *            the value
     */
    public ChoiceItem(String text, int value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the value.
     * 
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * Checks if is checked.
     * 
     * @return true, if is checked
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the checked.
     * 
     * @param checked
     *            the new checked
     */
    public void setChecked(boolean checked) {
        // Only the checked flag changes after construction. It starts false, and ChoiceAdapter
        // reads it on each bind, so a change shows once the list is redrawn.
        this.checked = checked;
    }

}
