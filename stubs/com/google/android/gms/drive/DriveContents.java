// Stand-in for Google Play services Drive API (DriveContents): collects the bytes of a new file in memory until it is created.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents() {
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    byte[] getBytes() {
        return bytes.toByteArray();
    }
}
