/*
 * Recycles instances of one type: obtain takes an idle instance or builds one with the factory,
 * and release or releaseAll hand instances back. Every instance handed out is recorded in the
 * active queue until it is released. Both queues are concurrent collections. The factory can be
 * swapped at any time, and the queues and their contents are kept when it is.
 */
package com.galrono.mediapicker.pool;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ObjectPool<instanceType> {

    public static interface Factory<instanceType> {
        public instanceType create();
    }

    public Factory<instanceType> factory;
    private ConcurrentLinkedQueue<instanceType> idleObjects;
    private ConcurrentLinkedQueue<instanceType> activeObjects;

    public ObjectPool(Factory<instanceType> factory) {
        setFactory(factory);
    }

    public void setFactory(Factory<instanceType> factory) {
        // Each queue is created only if absent, so replacing the factory keeps the objects already
        // pooled.
        if (this.idleObjects == null) {
            this.idleObjects = new ConcurrentLinkedQueue<instanceType>();
        }
        if (this.activeObjects == null) {
            this.activeObjects = new ConcurrentLinkedQueue<instanceType>();
        }
        this.factory = factory;
    }

    public void clear() {
        if (idleObjects != null)
            idleObjects.clear();
        if (activeObjects != null)
            activeObjects.clear();
    }

    public instanceType obtain() {
        instanceType value;
        // Idle instances are reused before the factory is asked for a new one.
        if (idleObjects.size() > 0) {
            value = idleObjects.poll();
            activeObjects.add(value);
        } else {
            value = factory.create();
            activeObjects.add(value);
        }

        return value;

    }

    public void release(instanceType instance) {
        // The instance moves to the idle queue even if it was not in the active queue. remove
        // matches by equals.
        activeObjects.remove(instance);
        idleObjects.add(instance);
    }

    public void releaseAll(List<instanceType> instList) {
        // A null list is ignored. Otherwise every listed instance moves from active to idle.
        if (instList != null) {
            activeObjects.removeAll(instList);
            idleObjects.addAll(instList);
        }
    }
}
