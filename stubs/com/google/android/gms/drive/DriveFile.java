// Stand-in for Google Play services Drive API (DriveFile): a file of the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile {

    public static class MetadataResult {

        private final Metadata metadata;

        MetadataResult(Metadata metadata) {
            this.metadata = metadata;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }

    private DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<MetadataResult>(new MetadataResult(new Metadata(id.getFile())));
    }

    /**
     * A new title renames the file within its folder; this DriveFile then names the renamed file.
     */
    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
        if (changeSet.getTitle() != null) {
            File renamed = new File(id.getFile().getParentFile(), changeSet.getTitle());
            if (id.getFile().renameTo(renamed)) {
                id = new DriveId(renamed);
            }
        }
        return getMetadata(client);
    }
}
