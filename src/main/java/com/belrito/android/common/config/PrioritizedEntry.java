/*
 * Wraps a label with an integer priority that defaults to 100, and compares, equates and hashes
 * entries by priority alone.
 */
package com.belrito.android.common.config;

import androidx.annotation.NonNull;

public final class PrioritizedEntry implements Comparable {

    private int priority;
    private String label;

    public PrioritizedEntry(String entry) {
        this.priority = 100;
        this.label = entry;
    }

    public final String getLabel() {
        return label;
    }

    public final String getTag() {
        return label;
    }

    @Override
    public final boolean equals(Object o) {
        // Entries with different labels but the same priority are equal, consistent with compareTo
        // and hashCode, so a HashSet or TreeSet keeps only one of them.
        return o instanceof PrioritizedEntry && ((PrioritizedEntry) o).priority == priority;
    }

    @Override
    public final int hashCode() {
        return 817 + priority;
    }

    @Override
    public final int compareTo(@NonNull Object prioritizedEntry) {
        // Sorts in ascending order, lower priority first. An argument that is not a
        // PrioritizedEntry throws ClassCastException.
        if (priority < ((PrioritizedEntry) prioritizedEntry).priority) {
            return -1;
        } else if (priority > ((PrioritizedEntry) prioritizedEntry).priority) {
            return 1;
        }

        return 0;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}
