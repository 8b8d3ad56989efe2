/*
 * Keeps a thread-safe queue of listeners for each event name and calls them in registration order
 * when that event is emitted. on creates the queue lazily with putIfAbsent, and emit walks it. The
 * off variants drop all events, one event's queue, or a single matching listener. once wraps a
 * listener in OnceListener, which unregisters itself before forwarding the call, and sameAs lets
 * off find such a wrapper by the listener it holds. Every mutator returns this, so calls can be
 * chained.
 */
package com.renvaza.core.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * 事件发布器，用于注册、注销和向订阅者发布事件
 *   callback event --> call
 */
public class EventEmitter {
    /**
     * 回调接口
     */
    public interface Listener {
        /**
         * 事件回调函数
         */
        void call(Object... args);
    }

    /**
     * Maps an event name to its listener queue; a name has no queue until its first on, and
     * off(event) removes the queue entirely.
     */
    private ConcurrentMap<String, ConcurrentLinkedQueue<Listener>> callbacks;

    public EventEmitter() {
        callbacks = new ConcurrentHashMap<>();
    }

    /**
     * 发布事件
     */
    public EventEmitter emit(String event, Object... args) {
        // The queue's iterator is weakly consistent, so a OnceListener removing itself, or another
        // thread adding or removing, during this loop does not throw; the same args array reaches
        // each listener.
        ConcurrentLinkedQueue<Listener> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            for (Listener listener : callbacks) {
                listener.call(args);
            }
        }
        return this;
    }

    /**
     * 事件是否订阅
     */
    public boolean hasListeners(String event) {
        ConcurrentLinkedQueue<Listener> callbacks = this.callbacks.get(event);
        return callbacks != null && !callbacks.isEmpty();
    }

    /**
     * 返回事件所有订阅者
     */
    public List<Listener> listeners(String event) {
        ConcurrentLinkedQueue<Listener> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            // Returns a copy, so changing the list does not touch the registrations; a listener
            // added through once appears as its OnceListener wrapper.
            return new ArrayList<>(callbacks);
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * 注销所有事件
     */
    public EventEmitter off() {
        callbacks.clear();
        return this;
    }

    /**
     * 注销事件
     */
    public EventEmitter off(String event) {
        callbacks.remove(event);
        return this;
    }

    /**
     * 注销事件指定回调函数
     */
    public EventEmitter off(String event, Listener listener) {
        // Removes only the first match, so a listener registered twice needs two calls; sameAs
        // also matches a once wrapper around the given listener.
        ConcurrentLinkedQueue<Listener> callbacks = this.callbacks.get(event);
        if (callbacks != null) {
            Iterator<Listener> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                if (EventEmitter.sameAs(listener, iterator.next())) {
                    iterator.remove();
                    break;
                }
            }
        }
        return this;
    }

    /**
     * 事件及回调函数注册：订阅事件
     */
    public EventEmitter on(String event, Listener listener) {
        ConcurrentLinkedQueue<Listener> callbacks = this.callbacks.get(event);
        if (callbacks == null) {
            callbacks = new ConcurrentLinkedQueue<>();

            // If another thread stored a queue for this event since the get above, putIfAbsent
            // returns that queue and it is used instead, so neither registration is lost.
            ConcurrentLinkedQueue<Listener> tmpCallbacks = this.callbacks.putIfAbsent(event, callbacks);
            if (tmpCallbacks != null)
                callbacks = tmpCallbacks;
        }

        // There is no duplicate check: registering the same listener twice makes emit call it
        // twice.
        callbacks.add(listener);
        return this;
    }

    /**
     * 订阅一次
     */
    public EventEmitter once(String event, Listener listener) {
        on(event, new OnceListener(event, listener));
        return this;
    }

    private static boolean sameAs(Listener fn, Listener listener) {
        if (fn.equals(listener))
            return true;
        if (listener instanceof OnceListener)
            return fn.equals(((OnceListener) listener).listener);
        return false;
    }

    private class OnceListener implements Listener {
        public final String event;
        public final Listener listener;

        public OnceListener(String event, Listener listener) {
            this.event = event;
            this.listener = listener;
        }

        @Override
        public void call(Object... args) {
            // Unregistering before the call means that an emit of the same event from inside
            // listener.call does not reach this wrapper again.
            off(event, this);
            listener.call(args);
        }
    }
}
