// Stand-in for Google Play services' TaskCompletionSource (play-services-tasks, not served on Maven
// Central): the stand-ins complete their Tasks through it. Each listener is posted to the main looper,
// whether it was added before or after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final Result task = new Result();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }

    private class Result extends Task<TResult> {
        private boolean complete;
        private TResult result;
        private Exception exception;
        private final List<Runnable> waiting = new ArrayList<>();

        synchronized void complete(TResult result, Exception exception) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            for (Runnable listener : waiting) post(listener);
            waiting.clear();
        }

        private synchronized Task<TResult> whenComplete(Runnable listener) {
            if (complete) post(listener);
            else waiting.add(listener);
            return this;
        }

        private void post(Runnable listener) {
            new Handler(Looper.getMainLooper()).post(listener);
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized TResult getResult() {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            // A failed task throws a plain RuntimeException wrapping its cause here, where the
            // library throws RuntimeExecutionException.
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            return whenComplete(() -> listener.onComplete(this));
        }

        @Override
        public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
            return whenComplete(() -> {
                if (exception == null) listener.onSuccess(result);
            });
        }

        @Override
        public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
            return whenComplete(() -> {
                if (exception != null) listener.onFailure(exception);
            });
        }
    }
}
