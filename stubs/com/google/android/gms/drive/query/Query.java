// Stand-in for Google Play services' com.google.android.gms.drive.query.Query.
package com.google.android.gms.drive.query;

public class Query {
    private final Filter filter;
    private final SortOrder sortOrder;

    Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    public Filter getFilter() {
        return filter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {
        private Filter filter;
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            this.filter = this.filter == null ? filter : Filters.and(this.filter, filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filter, sortOrder);
        }
    }
}
