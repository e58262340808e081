package com.example.web.mapper;

import com.example.web.entity.Managers;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * selectAllManagersWithPagination takes limit before offset, so page 3 at 20 per page is limit 20,
 * offset 40. Use getManagersCount for the page count: 45 managers at 20 per page make 3 pages.
 */
@Mapper
public interface ManagersMapper {
    /**
     * 根据企业ID查询管理者信息
     * @param enterpriseId 企业ID
     * @return 管理者列表
     */
    List<Managers> selectManagersByEnterpriseId(String enterpriseId);
    
    /**
     * 查询所有管理者信息
     * @return 所有管理者列表
     */
    List<Managers> selectAllManagers();
    
    /**
     * 分页查询所有管理者信息
     * @param limit 限制数量
     * @param offset 偏移量
     * @return 管理者列表
     */
    List<Managers> selectAllManagersWithPagination(@Param("limit") int limit, @Param("offset") int offset);
    
    /**
     * 获取管理者总数
     * @return 管理者总数
     */
    int getManagersCount();
    
    /**
     * 插入管理者信息
     * @param manager 管理者对象
     * @return 影响行数
     */
    int insertManagers(Managers manager);
    
    /**
     * 根据管理者ID更新管理者信息
     * @param manager 管理者对象
     * @return 影响行数
     */
    int updateManagers(Managers manager);

    /**
     * 根据用户名查询管理者信息
     * @param userName 用户名
     * @return 管理者列表
     */
    List<Managers> selectByUserName(@Param("userName") String userName);
    
    /**
     * 根据用户名和管理者ID查询管理者信息
     * @param userName 用户名
     * @param managerId 管理者ID
     * @return 管理者列表
     */
    List<Managers> selectByUserNameAndManagerId(@Param("userName") String userName, @Param("managerId") String managerId);
}
