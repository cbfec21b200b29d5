/*
 * Holds a value string, an int kind and an extra string for a contact. The no-argument constructor
 * sets "", -1 and "". Equality looks only at the value, treating null and "" alike, and ignores
 * kind and extra. hashCode dereferences the value, so a Reference built with a null value throws
 * NullPointerException when it is hashed.
 */
package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;

public final class Reference implements Serializable {

    private String value;
    private int kind;
    private String extra;

    public Reference() {
        this.value = "";
        this.kind = -1;
        this.extra = "";
    }

    /**
     * A null extra is replaced with "", but _uri is stored as given and may be null.
     */
    public Reference(String _uri, int _kind, String _extra) {
        this.value = _uri;
        this.kind = _kind;
        if (_extra != null) {
            this.extra = _extra;
        } else {
            this.extra = "";
        }
    }

    public final String getValue() {
        return this.value;
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getExtra() {
        return this.extra;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Reference)) {
            return false;
        }
        Reference other = (Reference) o;
        String value1 = this.value;
        String value2 = other.value;
        // Two references with the same value but different kinds are equal.
        return TextUtils.isEmpty(value1) && TextUtils.isEmpty(value2) || (!TextUtils.isEmpty(value1) && value1.equals(value2));
    }

    @Override
    public final int hashCode() {
        // Hashes only the value, matching equals; an empty value gives 0 + 2409 = 2409.
        return this.value.hashCode() + 2409;
    }

    /**
     * The label the server gave the number, kept as the extra.
     */
    public final String getLabel() {
        return this.extra;
    }
}
