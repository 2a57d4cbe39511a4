// Stand-in for Firebase Storage's UploadTask (not served on Maven Central): stores bytes, or a file's
// content, as the reference's file; the download URL is that file's file:// Uri.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final byte[] bytes;
    private final Uri uri;
    private long transferred;

    UploadTask(StorageReference ref, byte[] bytes, Uri uri) {
        this.ref = ref;
        this.bytes = bytes;
        this.uri = uri;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        InputStream in = bytes != null ? new ByteArrayInputStream(bytes) : "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : ref.storage.context().getContentResolver().openInputStream(uri);
        File file = ref.file();
        file.getParentFile().mkdirs();
        transferred = copy(in, new FileOutputStream(file));
        return new TaskSnapshot();
    }

    public class TaskSnapshot {
        public Uri getDownloadUrl() {
            return Uri.fromFile(ref.file());
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return transferred;
        }
    }
}
