/*
 * Builds two connection pools from the spring.datasource.primary and spring.datasource.wechat
 * property groups and wraps them in one routing data source marked @Primary, so anything asking
 * for a plain DataSource gets the router. The router maps the keys primary and wechat to the two
 * pools and uses the primary pool whenever the current thread has no key set.
 */
package com.example.web.config;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

// 建立 primary 与 wechat 两个数据源，并以 DynamicDataSource 作为 MyBatis 与事务管理器使用的数据源
@Configuration
public class DataSourceConfig {

    @Bean
    @ConfigurationProperties("spring.datasource.primary")
    public DataSource primaryDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @ConfigurationProperties("spring.datasource.wechat")
    public DataSource wechatDataSource() {
        return DataSourceBuilder.create().build();
    }

    @Bean
    @Primary
    public DynamicDataSource dataSource() {
        Map<Object, Object> targets = new HashMap<>();
        // Calls to bean methods inside this @Configuration class return the same singleton beans,
        // so the default set below is the same pool as the primary entry.
        targets.put("primary", primaryDataSource());
        targets.put("wechat", wechatDataSource());
        DynamicDataSource dataSource = new DynamicDataSource();
        dataSource.setTargetDataSources(targets);
        dataSource.setDefaultTargetDataSource(primaryDataSource());
        return dataSource;
    }
}
