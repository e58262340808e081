/*
 * Marker kept at runtime so it can be read reflectively from a type or method; its value is meant
 * to match a key of the routing map built in DataSourceConfig.
 */
package com.example.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// 指定 mapper 使用的数据源（primary 或 wechat），由 DataSourceAspect 切换
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {
    String value();
}
