/*
 * Keeps one process-wide instance, created eagerly when the class loads, that holds four call
 * managers, one per type. The setters and clear methods are package-private, so only code in
 * com.renvaza.api can install or drop a manager. The getters are public and return null before the
 * matching set and after a clear.
 */
package com.renvaza.api;

public class ServiceLocator {
    private static ServiceLocator instance = new ServiceLocator();
    private CallManager engine;
    private CallManagerGroup store;
    private CallManagerLivestream factory;
    private CallManagerVideo manager;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    void setStore(CallManagerGroup store) {
        this.store = store;
    }

    void setEngine(CallManager engine) {
        this.engine = engine;
    }

    public CallManager getEngine() {
        return engine;
    }

    void clearEngine() {
        this.engine = null;
    }

    void setManager(CallManagerVideo manager) {
        this.manager = manager;
    }

    public CallManagerVideo getManager() {
        return manager;
    }

    void clearManager() {
        this.manager = null;
    }

    public CallManagerGroup getStore() {
        return store;
    }

    void clearStore() {
        this.store = null;
    }

    void setFactory(CallManagerLivestream factory) {
        this.factory = factory;
    }

    public CallManagerLivestream getFactory() {
        return factory;
    }

    void clearFactory() {
        this.factory = null;
    }
}
