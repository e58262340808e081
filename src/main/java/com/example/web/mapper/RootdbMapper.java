/*
 * MyBatis mapper reading project rows into Rootdb: one by name, all of them, by root level, or for
 * a list of names in one call.
 */
package com.example.web.mapper;

import com.example.web.annotation.DataSource;
import com.example.web.entity.Rootdb;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * findByProjectName yields null on no match and throws TooManyResultsException if several rows
 * share the name.
 */
@Mapper
@DataSource("primary")
public interface RootdbMapper {
    // 根据项目名称查询
    Rootdb findByProjectName(@Param("projectName") String projectName);
    
    // 查询所有项目
    List<Rootdb> findAll();
    
    // 根据根等级查询项目
    List<Rootdb> findByRootLevel(@Param("root") Integer root);
    
    // 根据项目名称列表批量查询
    List<Rootdb> findByProjectNames(@Param("projectNames") List<String> projectNames);
}
