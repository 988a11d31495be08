/*
 * Base for filters active only between a start and an end time: start records the render mode and
 * calls the subclass's onStart, stop calls onStop only while running, and subclasses drain queued
 * tasks with runPendingTasks while drawing.
 */
package com.galrono.glmovie;

import android.util.Log;

import java.util.LinkedList;

public abstract class TimedFilter {
    public enum RenderMode {
        PREVODE_MODE,
        PRODUCTION_MODE
    }

    /**
     * Volatile so a size written on one thread is seen by the thread that draws.
     */
    private volatile int width = 0;
    private volatile int height = 0;
    private boolean running = false;
    private long startMillis = -1;
    private long endMillis = -1;
    private RenderMode mode = RenderMode.PREVODE_MODE;

    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();

    public TimedFilter(long startInMillis, long endInMillis) {
        this.startMillis = startInMillis;
        this.endMillis = endInMillis;
    }

    public void start(RenderMode mode) {
        // A time of -1 in either bound is rejected, so a filter built with -1 cannot be started.
        if (getStartMillis() == -1 || getEndMillis() == -1) {
            throw new IllegalStateException("incorrect start and end time");
        }

        this.mode = mode;
        onStart();
        // running is set only after onStart returns, so if onStart throws, stop() will not call
        // onStop.
        running = true;
    }

    public void stop() {
        if (isRunning()) {
            onStop();
            running = false;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            // Tasks run in queue order under the lock; an exception from one is logged and the
            // remaining tasks still run.
            while (!pendingTasks.isEmpty()) {
                try {
                    pendingTasks.removeFirst().run();
                } catch (Exception e) {
                    Log.w("GPUImageFilter", e != null ? e.getMessage() : "rrunPendingOnDrawTasks error");
                }
            }
        }
    }
}
