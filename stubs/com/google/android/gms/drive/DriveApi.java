// Stand-in for Google Play services Drive API (DriveApi): keeps folders and files in a local directory.
// A folder is a directory and a file is a file, both named by their title, under <files dir>/drive.
// Every call does its work at once; the PendingResult only hands the result back.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveApi {

    public static class MetadataBufferResult {

        private final List<Metadata> buffer;

        MetadataBufferResult(List<Metadata> buffer) {
            this.buffer = buffer;
        }

        public List<Metadata> getMetadataBuffer() {
            return buffer;
        }
    }

    public static class DriveContentsResult {

        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        File root = new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return new DriveFolder(new DriveId(root));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(new DriveContents()));
    }

    /**
     * Every folder and file anywhere under the root that the query matches, in name order within
     * each folder, parents before children.
     */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<Metadata>();
        collect(getRootFolder(client).getDriveId().getFile(), query, found);
        return new PendingResult<MetadataBufferResult>(new MetadataBufferResult(found));
    }

    private static void collect(File dir, Query query, List<Metadata> found) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (query.matches(child)) {
                found.add(new Metadata(child));
            }
            if (child.isDirectory()) {
                collect(child, query, found);
            }
        }
    }
}
