// Stand-in for Google Play services' com.google.android.gms.drive.DriveResourceClient: folders and files are directories and files under a local directory; their MIME types are kept in its ".mimetypes".
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DriveResourceClient {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final File root;
    private final File mimeFile;
    private final Properties mimeTypes = new Properties();

    DriveResourceClient(File root) {
        this.root = root;
        root.mkdirs();
        mimeFile = new File(root, ".mimetypes");
        try (InputStream in = new FileInputStream(mimeFile)) {
            mimeTypes.load(in);
        } catch (IOException e) {
            // No file yet: an empty Drive.
        }
    }

    private DriveId idOf(File file) {
        return new DriveId(file, root.toURI().relativize(file.toURI()).getPath());
    }

    /**
     * Everything runs at once on the calling thread, so each Task this class returns is already
     * complete, unlike Play services, whose Tasks complete later.
     */
    private Task<DriveId> save(File file, String mimeType, byte[] data) {
        try {
            if (data == null) {
                file.mkdir();
            } else {
                try (OutputStream os = new FileOutputStream(file)) {
                    os.write(data);
                }
            }
            mimeTypes.setProperty(idOf(file).encodeToString(), mimeType);
            try (OutputStream os = new FileOutputStream(mimeFile)) {
                mimeTypes.store(os, null);
            }
            return Tasks.forResult(idOf(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(idOf(root).asDriveFolder());
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        List<Metadata> found = new ArrayList<Metadata>();
        File[] files = folder.getDriveId().file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            DriveId id = idOf(files[i]);
            Metadata m = new Metadata(id, files[i].isDirectory() ? FOLDER : mimeTypes.getProperty(id.encodeToString()));
            if (!files[i].equals(mimeFile) && (query.getFilter() == null || query.getFilter().matches(m))) {
                found.add(m);
            }
        }
        if (query.getSortOrder() != null) {
            Collections.sort(found, query.getSortOrder());
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(new byte[0]));
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changes, DriveContents contents) {
        // A file with the same title in the folder is overwritten, whereas Drive would keep both
        // as two files with that title.
        Task<DriveId> saved = save(new File(folder.getDriveId().file, changes.getTitle()), changes.getMimeType(), contents.written.toByteArray());
        return saved.isSuccessful() ? Tasks.forResult(saved.getResult().asDriveFile()) : Tasks.<DriveFile>forException(new IOException("Cannot write " + changes.getTitle()));
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changes) {
        Task<DriveId> saved = save(new File(parent.getDriveId().file, changes.getTitle()), FOLDER, null);
        return saved.isSuccessful() ? Tasks.forResult(saved.getResult().asDriveFolder()) : Tasks.<DriveFolder>forException(new IOException("Cannot create " + changes.getTitle()));
    }

    /** Reads the whole file, then reports on the main thread. */
    public void openFile(DriveFile file, int openMode, final OpenFileCallback callback) {
        // openMode is ignored and the whole read blocks the calling thread; only the callbacks are
        // posted.
        final File f = file.getDriveId().file;
        final byte[] data = new byte[(int) f.length()];
        IOException error = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
        } catch (IOException e) {
            error = e;
        }
        final IOException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure != null) {
                    callback.onError(failure);
                    return;
                }
                // Progress is reported once, with the full length, rather than as bytes arrive.
                callback.onProgress(data.length, data.length);
                callback.onContents(new DriveContents(data));
            }
        });
    }
}
