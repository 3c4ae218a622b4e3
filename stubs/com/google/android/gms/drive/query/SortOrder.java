// Stand-in for Google Play services' com.google.android.gms.drive.query.SortOrder: orders query results.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SortableMetadataField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Real sort orders run in the Drive service; this stub compares values in memory, fields in added
 * order.
 */
public class SortOrder implements Comparator<Metadata> {
    private final List<SortableMetadataField<?>> ascending;

    SortOrder(List<SortableMetadataField<?>> ascending) {
        this.ascending = ascending;
    }

    @SuppressWarnings("unchecked")
    public int compare(Metadata a, Metadata b) {
        for (SortableMetadataField<?> field : ascending) {
            int c = ((Comparable<Object>) a.get(field)).compareTo(b.get(field));
            if (c != 0) return c;
        }
        return 0;
    }

    public static class Builder {
        private final List<SortableMetadataField<?>> ascending = new ArrayList<SortableMetadataField<?>>();

        public Builder addSortAscending(SortableMetadataField<?> field) {
            ascending.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(ascending);
        }
    }
}
