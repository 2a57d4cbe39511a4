// Stand-in for Firebase Storage's StorageReference (not served on Maven Central): a storage path, kept
// as a file under the app's files folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = path;
        for (String name : pathString.split("/")) if (!name.isEmpty()) child = child.isEmpty() ? name : child + "/" + name;
        return new StorageReference(storage, child);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, bytes, null);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, null, uri);
    }

    public FileDownloadTask getFile(Uri destinationUri) {
        return new FileDownloadTask(this, destinationUri);
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // A missing object fails here with a FileNotFoundException, settled before the call
        // returns, unlike Firebase Storage, which fails the task asynchronously with a
        // StorageException for an object not found.
        if (file().delete()) source.setResult(null);
        else source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        return source.getTask();
    }

    File file() {
        return new File(storage.root, path);
    }
}
