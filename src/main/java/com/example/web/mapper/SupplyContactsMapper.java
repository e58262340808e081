package com.example.web.mapper;

import com.example.web.entity.Contacts;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SupplyContactsMapper {
    /**
     * 根据企业ID查询联系人列表
     * @param enterpriseId 企业ID
     * @return 联系人列表
     */
    List<Contacts> selectContactsByEnterpriseId(String enterpriseId);
    
    /**
     * 查询所有联系人
     * @return 所有联系人列表
     */
    List<Contacts> selectAllContacts();
    
    /**
     * 插入联系人
     * @param contacts 联系人对象
     * @return 影响行数
     */
    int insertContacts(Contacts contacts);

    /**
     * 根据电话号码统计联系人数量
     * @param phoneNumber 电话号码
     * @return 联系人数量
     */
    int countByPhoneNumber(String phoneNumber);

    /**
     * 根据电话号码查询联系人
     * @param phoneNumber 电话号码
     * @return 联系人对象
     */
    Contacts selectByPhoneNumber(String phoneNumber);
    
    
    /**
     * 更新联系人信息
     * @param contact 联系人对象
     * @return 影响行数
     */
    int updateContacts(Contacts contact);
}
