/*
 * Runs a ProductionTask as a started Android service, finding the task by the id carried in the
 * start intent. The service holds a dim-screen wake lock from creation until destruction. Each
 * start request stops its own start id at once if no task is found, the task is already running,
 * or the task refuses to start. Otherwise it registers a ServiceStopper that stops that start id
 * when the task completes. Binding is not supported.
 */
package com.galrono.pixgram.service.production;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.ref.WeakReference;

public class ProductionService extends Service {
    private static final String TAG = ProductionService.class.getSimpleName();

    /**
     * Created lazily on the first acquire and kept for the life of the service.
     */
    private PowerManager.WakeLock wakeLock = null;


    @Override
    public void onCreate() {
        super.onCreate();

        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String taskUID = intent.getStringExtra("PARAM_TASK_ID");
        ProductionTask task = TaskManager.getInstance().getTask(taskUID);
        // stopSelf(startId) stops the service only when startId is the most recent one delivered,
        // so rejecting this request does not end a service that was started again later.
        if (task == null || task.isRunning()) {
            stopSelf(startId);

        } else {
            ProductionTask.TaskListener listener = new ServiceStopper(this, task, startId);
            task.addStartedListener(listener);
            // The listener is attached before start so it is already in place whenever completion
            // is reported. If start returns false, the listener is detached again and this start
            // id is stopped.
            if (!task.start(this)) {
                task.removeListener(listener);
                stopSelf(startId);
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /** Stops the service once the task completes. */
    private static class ServiceStopper implements ProductionTask.TaskListener {
        /**
         * Held weakly so that a task still holding this listener does not keep a destroyed service
         * in memory.
         */
        private WeakReference<ProductionService> serviceRef;
        private ProductionTask task;
        private int startId;

        public ServiceStopper(ProductionService service, ProductionTask task, int serviceStartId) {
            serviceRef = new WeakReference<>(service);
            this.task = task;
            this.startId = serviceStartId;
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onComplete(boolean ret, String errMessage) {
            // Detaches itself first, then stops only the start id it was created for.
            task.removeStartedListener(this);
            ProductionService service = serviceRef.get();
            if (service != null) {
                service.stopSelf(startId);
            }
        }
    }

}
