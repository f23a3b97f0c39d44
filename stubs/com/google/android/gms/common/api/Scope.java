// Stand-in for Google Play services Scope: only names an OAuth scope added to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
