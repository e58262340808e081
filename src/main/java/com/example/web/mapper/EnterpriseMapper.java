package com.example.web.mapper;

import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.entity.Enterprise;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface EnterpriseMapper {
    /**
     * 获取所有企业信息及其联系人信息
     * @return 包含联系人信息的企业列表
     */
    List<EnterpriseInfoDTO> selectAllEnterpriseInfo();
    
    /**
     * 根据企业ID获取企业信息及其联系人信息
     * @param enterpriseId 企业ID
     * @return 包含联系人信息的企业对象
     */
    EnterpriseInfoDTO selectEnterpriseInfoById(String enterpriseId);
    
    /**
     * 查询所有企业基本信息
     * @return 企业列表
     */
    List<Enterprise> selectAllEnterprises();
    
    /**
     * 插入企业记录
     * @param enterprise 企业对象
     * @return 影响行数
     */
    int insertEnterprise(Enterprise enterprise);
    
    /**
     * 更新企业信息
     * @param enterprise 企业对象
     * @return 影响行数
     */
    int updateEnterprise(Enterprise enterprise);
}
