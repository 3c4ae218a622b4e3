// Stand-in for Google Play services' com.google.android.gms.drive.query.Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;
import com.google.android.gms.drive.metadata.SearchableOrderedMetadataField;

/**
 * Real Drive filters describe a query run by the Drive service; these test each Metadata in
 * memory, and and/or check the extra filters first.
 */
public final class Filters {
    private Filters() {
    }

    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            public boolean matches(Metadata m) {
                return value.equals(m.get(field));
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static <T> Filter greaterThan(final SearchableOrderedMetadataField<T> field, final T value) {
        return new Filter() {
            public boolean matches(Metadata m) {
                return ((Comparable<T>) m.get(field)).compareTo(value) > 0;
            }
        };
    }

    public static Filter and(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            public boolean matches(Metadata m) {
                for (Filter f : additionalFilters) {
                    if (!f.matches(m)) return false;
                }
                return filter.matches(m);
            }
        };
    }

    public static Filter or(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            public boolean matches(Metadata m) {
                for (Filter f : additionalFilters) {
                    if (f.matches(m)) return true;
                }
                return filter.matches(m);
            }
        };
    }
}
