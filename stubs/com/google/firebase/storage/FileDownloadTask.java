// Stand-in for Firebase Storage's FileDownloadTask (not served on Maven Central): copies the reference's
// stored file to a local file.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final Uri destination;

    FileDownloadTask(StorageReference ref, Uri destination) {
        this.ref = ref;
        this.destination = destination;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        copy(new FileInputStream(ref.file()), new FileOutputStream(destination.getPath()));
        return new TaskSnapshot();
    }

    public class TaskSnapshot {
    }
}
