// Stand-in for Firebase Storage's StorageTask (not served on Maven Central): a transfer that runs on the
// main looper after the caller has added its listeners, reports progress, then succeeds or fails. A
// cancel before it runs makes it fail as cancelled.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageTask<TResult> extends Task<TResult> {
    private final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TResult>> progressListeners = new ArrayList<>();
    private boolean started, canceled;

    StorageTask() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    /** Does the transfer and returns its final snapshot. */
    abstract TResult transfer() throws Exception;

    private synchronized void start() {
        if (started) return;
        started = true;
        TResult snapshot;
        try {
            snapshot = transfer();
        } catch (Exception e) {
            source.setException(e);
            return;
        }
        // Progress is reported once, with the final snapshot after the whole transfer, whereas
        // Firebase Storage calls progress listeners repeatedly while the bytes move.
        for (OnProgressListener<? super TResult> listener : progressListeners) listener.onProgress(snapshot);
        source.setResult(snapshot);
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        long count = 0;
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; count += n) out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return count;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public synchronized StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        source.getTask().addOnCompleteListener(listener);
        return this;
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public TResult getResult() {
        return source.getTask().getResult();
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    public synchronized boolean cancel() {
        if (started) return false;
        started = canceled = true;
        source.setException(new IOException("The operation was cancelled."));
        return true;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }
}
