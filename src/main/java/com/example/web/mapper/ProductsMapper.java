package com.example.web.mapper;

import com.example.web.annotation.DataSource;

import org.apache.ibatis.annotations.Mapper;

@Mapper
@DataSource("wechat")
public interface ProductsMapper {
    // 操作 wechat 数据源的 products 表
}
