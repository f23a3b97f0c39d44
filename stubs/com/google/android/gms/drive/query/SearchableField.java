// Stand-in for Google Play services Drive API (SearchableField): the fields a query of the local store can test.
package com.google.android.gms.drive.query;

public final class SearchableField {

    /** The name of the folder or file. */
    public static final SearchableField TITLE = new SearchableField();

    /** The folder that holds it. */
    public static final SearchableField PARENTS = new SearchableField();

    private SearchableField() {
    }
}
