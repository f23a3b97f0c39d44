// Stand-in for Google Play services Drive API (MetadataChangeSet): the title to give a folder or file of the local store.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The local store keeps no MIME type; the type is taken for the call shape only.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }
}
