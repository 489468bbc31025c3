package com.galnolor.irkit.markuptool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncDataLoader<Result> {
    /**
     * A single worker thread runs queued tasks one at a time in submission order, so two execute()
     * calls never overlap in doInBackground().
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean inprogress = new AtomicBoolean(false);
    protected final Context context;

    public AsyncDataLoader(Context context) {
        this.context = context;
    }

    /**
     * Executes the task on a worker thread.
     */
    public synchronized void execute() {
        // Set before onPreExecute() and the handoff, so executeAtomic() on the same thread sees
        // the task as running at once.
        inprogress.set(true); // executing task
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Cleared only after onPostExecute() on the main thread, so in-progress
                        // covers the result delivery too.
                        inprogress.set(false);
                    }
                });
            }
        });
    }

    /**
     * Executes the task on a worker thread if no tasks are currently executed.
     * If a task is already being executed, the new task will not be executed.
     */
    public void executeAtomic() {
        // The check and execute() are separate steps, so two threads calling at once may both
        // start a task.
        if (!isInprogress()) {
            execute();
        }
    }

    /**
     * Shuts down the executor of this loader.
     */
    public void shutDown() {
        // After this, a further execute() submission is rejected by the executor with an
        // exception.
        executor.shutdownNow();
    }

    /**
     * Check shutdown status.
     */
    public boolean isCancelled() {
        return executor.isTerminated() || executor.isShutdown();
    }

    /**
     * Check inprogress status.
     */
    public boolean isInprogress() {
        return inprogress.get();
    }

    /**
     * Runs on the calling thread before doInBackground()
     */
    protected abstract void onPreExecute();

    /**
     * Override this method to perform a computation on a background thread.
     */
    protected abstract Result doInBackground();

    /**
     * Runs on the UI thread after doInBackground()
     */
    protected abstract void onPostExecute(Result result);
}
