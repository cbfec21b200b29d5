package com.belrito.xmpp.android.base;

import com.belrito.android.xsilibrary.f.TextNormalizer;

abstract public class SortableItem implements Comparable<Object> {
    /**
     * -1 marks an item with no position yet, which isUnset tests for. Any value below -1 counts as
     * invalid.
     */
    protected int position = -1;

    protected String label = "";

    final public void setLabel( String label) {
        this.label = TextNormalizer.normalize( label);
    }

    final public String getLabel() {
        return label;
    }

    final public void setPosition( int position) {
        this.position = position;
    }

    final public int getPosition() {
        return position;
    }

    final public boolean isUnset() {
        return position == -1;
    }

    public boolean isInvalid() {
        return position < -1;
    }

    public abstract String getKey();

    public abstract String getType();

    /** The storage id is the position; temporary ids handed out before a sync are negative. */
    public int getId() {
        return position;
    }

    public void setId( int id) {
        this.position = id;
    }

    /** The label is the item's name as stored. */
    public String getName() {
        return label;
    }

    public String getDisplayName() {
        return getKey();
    }
}
