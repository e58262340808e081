/*
 * Routes each connection request by a per-thread key: callers set it before database work and must
 * clear it afterwards, since pooled threads otherwise carry the key into later requests.
 */
package com.example.web.config;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

// 按当前线程的数据源标识（primary / wechat）路由的数据源
public class DynamicDataSource extends AbstractRoutingDataSource {

    private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

    public static void setDataSourceKey(String key) {
        CONTEXT.set(key);
    }

    public static void clearDataSourceKey() {
        CONTEXT.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CONTEXT.get();
    }
}
