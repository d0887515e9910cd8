package com.heytap.nearx.taphttp.core;

import android.content.Context;

import com.heytap.common.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * 网络中心：持有日志和各组件
 */
public class HeyCenter {
    /** The pool that start-up and background network work run on unless the app gives one. */
    public static final ExecutorService ioExcPool = Executors.newCachedThreadPool();
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private final Context context;
    public final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private final List<Consumer<Map<String, String>>> responseHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<Consumer<Map<String, String>>> requestHeaderHandles = new CopyOnWriteArrayList<>();

    public HeyCenter(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    /** Services shared by every centre of the app. */
    public static <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Each sees the headers of every response. */
    public void addResponseHeaderInterceptors(Consumer<Map<String, String>> interceptor) {
        responseHeaderInterceptors.add(interceptor);
    }

    public List<Consumer<Map<String, String>>> getResponseHeaderInterceptors() {
        return responseHeaderInterceptors;
    }

    /** Each may add headers to every request. */
    public void addRequestHeaderHandle(Consumer<Map<String, String>> handle) {
        requestHeaderHandles.add(handle);
    }

    public List<Consumer<Map<String, String>>> getRequestHeaderHandles() {
        return requestHeaderHandles;
    }

    public <T> void regComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    /**
     * The component registered under the type, or else one registered under another key that is
     * of that type.
     */
    public <T> T getComponent(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            for (Object candidate : components.values()) {
                if (type.isInstance(candidate)) {
                    component = candidate;
                    break;
                }
            }
        }
        return type.cast(component);
    }
}
