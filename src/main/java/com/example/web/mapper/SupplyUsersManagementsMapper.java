/*
 * MyBatis mapper for user–manager relationship rows (UsersManagements). It looks them up by user
 * name with manager ID, by department, by four fields at once, by one user ID or by a list of IDs,
 * and it also inserts, updates and touches a timestamp. Permission-scoped lookups take one
 * ManagerAuthInfo bound as authInfo. findAuthorizedUserIds returns plain IDs, and that
 * List<String> fits findByUserIds, so full records can be loaded in two steps. The boolean from
 * updateManagerUpdateTime is MyBatis's affected-row count above zero, so a missing user ID gives
 * false.
 */
package com.example.web.mapper;

import com.example.web.annotation.DataSource;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.entity.UsersManagements;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
@DataSource("wechat")
public interface SupplyUsersManagementsMapper {
    // 根据用户名和管理者ID查询关联关系
    List<UsersManagements> findByUserNameAndManagerId(@Param("userName") String userName, @Param("managerId") String managerId);
    
    // 根据部门查询管理者信息
    List<UsersManagements> findByDepartment(@Param("department") String department);
    
    // 根据多个条件进行查询
    List<UsersManagements> findByConditions(@Param("userName") String userName, @Param("department") String department, 
                                           @Param("company") String company, @Param("role") String role);

    /**
     * Single-row result: null when no relationship exists for the ID, and TooManyResultsException
     * when more than one does, so callers rely on at most one row per user ID.
     */
    UsersManagements findByUserId(@Param("userId") String userId);
    
    // 新增用户管理关系
    int insertUsersManagements(UsersManagements relationship);
    
    // 修改用户管理关系
    int updateUsersManagements(UsersManagements relationship);
    
    /**
     * 更新管理者最后更新时间
     * @param userId 用户ID
     * @param updatedAt 更新时间
     * @return 是否更新成功
     */
    boolean updateManagerUpdateTime(@Param("userId") String userId, @Param("updatedAt") LocalDateTime updatedAt);
    
    // 根据用户ID查询完整管理者信息（包括权限数据）
    UsersManagements findCompleteManagerInfoByUserId(String userId);
    
    /**
     * 根据用户ID和管理者权限信息查询单条用户-管理关系
     * @param userId 用户ID
     * @param authInfo 管理者权限信息
     * @return 用户管理关系对象
     */
    UsersManagements findByUserIdAndAuthInfo(@Param("userId") String userId, 
                                           @Param("authInfo") ManagerAuthInfo authInfo);
    
    /**
     * 根据管理者权限信息查询其有权限管理的所有用户ID列表
     * @param authInfo 管理者权限信息
     * @return 用户ID列表
     */
    List<String> findAuthorizedUserIds(@Param("authInfo") ManagerAuthInfo authInfo);
    
    /**
     * 根据用户ID列表查询用户-管理关系
     * @param userIds 用户ID列表
     * @return 用户-管理关系列表
     */
    List<UsersManagements> findByUserIds(@Param("userIds") List<String> userIds);
}
