// Stand-in for Google Play services Drive API (Filter): a test on a folder or file of the local store.
package com.google.android.gms.drive.query;

import java.io.File;

public interface Filter {
    boolean matches(File item);
}
