/*
 * Holds the settings of one query as plain mutable fields: a name, label and payload, a paging
 * window of offset and limit, hidden, pinned and active flags, a timestamp and a count. Every
 * setter stores its argument as given and every getter returns the stored value, so nothing is
 * checked or derived.
 */
package com.belrito.xmpp.android.model;

final public class QueryOptions {
    private String name;
    private boolean hidden;
    private String payload;
    /**
     * The window starts at the first entry and covers one entry until setOffset or setLimit
     * changes it. Neither setter rejects negative values.
     */
    private int offset = 0;
    private int limit = 1;
    private String label;
    private boolean pinned;
    private boolean active;
    private long timestamp;
    private int count;

    public String getName() {
        return name;
    }

    public void setName( String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel( String label) {
        this.label = label;
    }
    
    public void setActive( boolean isActive) {
        this.active = isActive;
    }
        
    public boolean isActive() {
        return active;
    }

    public void setTimestamp( long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
    
    public void setCount( int count) {
        this.count = count;
    }
    
    public int getCount() {
        return count;
    }
    
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden( boolean hidden) {
        this.hidden = hidden;
    }
        
    public String getPayload() {
        return payload;
    }

    public void setPayload( String payload) {
        this.payload = payload;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset( int offset) {
        this.offset = offset;
    }

    public void setLimit( int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned( boolean pinned) {
        this.pinned = pinned;
    }
    
}
