// Stand-in for Google Play services Drive API (DriveFolder): a directory of the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {

    public static class DriveFileResult {

        private final DriveFile file;

        DriveFileResult(DriveFile file) {
            this.file = file;
        }

        /**
         * Null when the file could not be written.
         */
        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final DriveId id;

    DriveFolder(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    /**
     * Makes the directory named by the change set's title at once.
     */
    public PendingResult<DriveFolder> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File dir = new File(id.getFile(), changeSet.getTitle());
        dir.mkdirs();
        return new PendingResult<DriveFolder>(new DriveFolder(new DriveId(dir)));
    }

    /**
     * Writes the contents to a file named by the change set's title.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(id.getFile(), changeSet.getTitle());
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(contents.getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return new PendingResult<DriveFileResult>(new DriveFileResult(null));
        }
        return new PendingResult<DriveFileResult>(new DriveFileResult(new DriveFile(new DriveId(file))));
    }
}
