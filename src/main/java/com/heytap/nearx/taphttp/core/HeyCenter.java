package com.heytap.nearx.taphttp.core;

import android.content.Context;

import com.heytap.common.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络中心：持有日志和各组件
 */
public class HeyCenter {
    private final Context context;
    public final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

    public HeyCenter(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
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
