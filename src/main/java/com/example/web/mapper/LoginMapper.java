/*
 * MyBatis mapper for login rows keyed by project name and user name, fetched either as one record
 * or as a list of matches.
 */
package com.example.web.mapper;

import com.example.web.annotation.DataSource;
import com.example.web.entity.Login;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The single-record lookup yields null when no row matches and throws if several rows match.
 */
@Mapper
@DataSource("primary")
public interface LoginMapper {

    // 根据project_name和user_name查询登录信息
    Login findByProjectNameAndUserName(@Param("projectName") String projectName, @Param("userName") String userName);
    
    // 根据project_name和user_name进行条件查询
    List<Login> findByConditions(@Param("projectName") String projectName, @Param("userName") String userName);
    
}
