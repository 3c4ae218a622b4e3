// Stand-in for Google Play services' com.google.android.gms.drive.DriveContents: the bytes of a file read, or being written before the file is created.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final byte[] data;
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(byte[] data) {
        this.data = data;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public OutputStream getOutputStream() {
        // Works even on read-only contents, where Play services throws IllegalStateException.
        return written;
    }
}
