// Stand-in for Google Play services Drive API (Query): the filters a search of the local store must all pass.
package com.google.android.gms.drive.query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Query {

    public static class Builder {

        private final List<Filter> filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = new ArrayList<Filter>(filters);
    }

    public boolean matches(File item) {
        for (Filter f : filters) {
            if (!f.matches(item)) {
                return false;
            }
        }
        return true;
    }
}
