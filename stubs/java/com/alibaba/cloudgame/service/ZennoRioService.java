// Stand-in for the host's service registry: services by interface, and per-bizId instances.
package com.alibaba.cloudgame.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZennoRioService {
    private static final Map<Class<?>, Object> sServices = new HashMap<>();
    private static final Map<String, Map<Class<?>, Object>> sBizServices = new LinkedHashMap<>();

    public static synchronized <T> void registerService(Class<T> protocol, T service) {
        sServices.put(protocol, service);
    }

    public static synchronized <T> T getService(Class<T> protocol) {
        return protocol.cast(sServices.get(protocol));
    }

    public static synchronized <T> void registerMultipInstanceService(String bizId, Class<T> protocol, T service) {
        Map<Class<?>, Object> services = sBizServices.get(bizId);
        if (services == null) {
            services = new HashMap<>();
            sBizServices.put(bizId, services);
        }
        services.put(protocol, service);
    }

    public static synchronized Object getMultipInstanceService(String bizId, Class<?> protocol) {
        Map<Class<?>, Object> services = sBizServices.get(bizId);
        return services != null ? services.get(protocol) : null;
    }

    /**
     * The bizIds that have per-bizId services, in the order they were first registered.
     */
    public static synchronized List<String> getAllBizIds() {
        return new ArrayList<>(sBizServices.keySet());
    }
}
