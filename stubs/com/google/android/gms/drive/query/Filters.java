// Stand-in for Google Play services Drive API (Filters): tests on the title and the parent folder in the local store.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.DriveId;

import java.io.File;

public final class Filters {

    private Filters() {
    }

    /**
     * TITLE equal to the value.
     */
    public static Filter eq(final SearchableField field, final String value) {
        return new Filter() {
            public boolean matches(File item) {
                return field == SearchableField.TITLE && item.getName().equals(value);
            }
        };
    }

    /**
     * TITLE containing the value.
     */
    public static Filter contains(final SearchableField field, final String value) {
        return new Filter() {
            public boolean matches(File item) {
                return field == SearchableField.TITLE && item.getName().contains(value);
            }
        };
    }

    /**
     * PARENTS including the folder, i.e. the item sits directly in that folder.
     */
    public static Filter in(final SearchableField field, final DriveId folder) {
        return new Filter() {
            public boolean matches(File item) {
                return field == SearchableField.PARENTS && folder.getFile().equals(item.getParentFile());
            }
        };
    }

    public static Filter and(final Filter... filters) {
        return new Filter() {
            public boolean matches(File item) {
                for (Filter f : filters) {
                    if (!f.matches(item)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
