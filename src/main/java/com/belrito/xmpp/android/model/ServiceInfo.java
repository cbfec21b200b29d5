/*
 * Describes one service by its url, id, title, description, category, tag and hint, all plain
 * strings. Equality and hashing use only the id.
 */
package com.belrito.xmpp.android.model;

import android.text.TextUtils;

final public class ServiceInfo {
    private String url;

    private String id;

    private String title;

    private String description;

    private String category;

    private String tag;

    private String hint;

    public String getUrl() {
        return url;
    }

    public void setUrl( String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId( String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory( String category) {
        this.category = category;
    }

    public void setTag( String tag) {
        this.tag = tag;
    }

    public void setHint( String hint) {
        this.hint = hint;
    }

    @Override
    public boolean equals( Object o) {
        if ( this == o)
            return true;

        if ( !(o instanceof ServiceInfo))
            return false;

        final ServiceInfo other = (ServiceInfo) o;

        // Two entries are equal when both ids are null or empty, or when the ids match. A null id
        // therefore equals an empty one, and title, url and the other fields never matter.
        return (TextUtils.isEmpty( id) && TextUtils.isEmpty( other.id))
            || (!TextUtils.isEmpty( id) && id.equals( other.id));
    }

    @Override
    public int hashCode() {
        int result = 73;
        // Null and empty ids both hash to 31 * 73 = 2263, since an empty string's hash is 0, which
        // keeps hashCode consistent with equals.
        result = 31 * result + (id == null ? 0 : id.hashCode());

        return result;
    }
}
