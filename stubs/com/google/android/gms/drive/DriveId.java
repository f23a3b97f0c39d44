// Stand-in for Google Play services Drive API (DriveId): names a folder or file of the local store by its path.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    /**
     * Where the local store keeps this folder or file.
     */
    public File getFile() {
        return file;
    }
}
