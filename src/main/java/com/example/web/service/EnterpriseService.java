/*
 * Registers, reads, searches and updates customer companies kept across an enterprise table, a
 * contacts table and a managers table, plus a separate user store looked up by phone. Each write
 * method first converts the incoming type label to its stored form and then accepts only buyer or
 * both, so seller records cannot be created or changed through these methods. addCustomer checks
 * the phone number against both stores before inserting one row per table under the same
 * enterprise id. updateDefaultCustomer updates those rows and falls back to inserts when a contact
 * or manager row is missing. The read methods hand mapper results straight through, logging and
 * rethrowing any failure.
 */
package com.example.web.service;

import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.Contacts;
import com.example.web.entity.Enterprise;
import com.example.web.entity.Managers;
import com.example.web.mapper.ContactsMapper;
import com.example.web.mapper.EnterpriseMapper;
import com.example.web.mapper.ManagersMapper;
import com.example.web.mapper.UsersMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class EnterpriseService {

    /**
     * Mapper for enterprise rows; the enterprise id set on them is also the key that the contact
     * and manager rows carry.
     */
    @Autowired
    private EnterpriseMapper enterpriseMapper;

    @Autowired
    private ContactsMapper contactsMapper;

    @Autowired
    private ManagersMapper managersMapper;

    /**
     * Mapper for the user store that isPhoneNumberDuplicate and updateWechatCustomer search by
     * phone number.
     */
    @Autowired
    private UsersMapper usersMapper;

    /**
     * 统一检查电话号码是否在任一数据源中已存在
     */
    public boolean isPhoneNumberDuplicate(String phoneNumber) {
        // 检查微信数据源
        boolean wechatDuplicate = false;
        // User-store lookup. An exception here is only logged and leaves wechatDuplicate false, so
        // the result then rests on the contacts table alone.
        try {
            UserProductCartDTO existingUser = usersMapper.selectByPhone(phoneNumber);
            wechatDuplicate = (existingUser != null);
            if (wechatDuplicate) {
                System.out.println("❌ 电话号码在微信数据源中已存在: " + phoneNumber);
            }
        } catch (Exception e) {
            System.err.println("查询微信数据源电话号码失败: " + e.getMessage());
        }

        // 检查默认数据源
        boolean defaultDuplicate = false;
        // Contacts count. Unlike the first lookup, a failure here is rethrown, which makes
        // addCustomer stop before any insert.
        try {
            int count = contactsMapper.countByPhoneNumber(phoneNumber);
            defaultDuplicate = (count > 0);
            if (defaultDuplicate) {
                System.out.println("❌ 电话号码在默认数据源中已存在: " + phoneNumber);
            }
        } catch (Exception e) {
            System.err.println("查询默认数据源电话号码失败: " + e.getMessage());
            throw e;
        }

        // A match in either store is enough: a user found with a contacts count of 0 still gives
        // true.
        boolean isDuplicate = wechatDuplicate || defaultDuplicate;
        System.out.println("📞 电话号码重复检查结果: " + phoneNumber +
                " -> 微信数据源:" + wechatDuplicate +
                ", 默认数据源:" + defaultDuplicate +
                ", 最终结果:" + isDuplicate);

        return isDuplicate;
    }
    /**
     * 将前端类型值转换为数据库类型值
     */
    private String convertFrontendTypeToDatabase(String frontendType) {
        if (frontendType == null) {
            return null;
        }

        // Maps the two display labels and BOTH to the stored values seller, buyer and both. Any
        // other string, including an already stored value such as buyer, passes through unchanged,
        // so applying it twice gives the same result.
        switch (frontendType) {
            case "供应端":
                return "seller";
            case "客户端":
                return "buyer";
            case "BOTH":
                return "both";
            default:
                return frontendType; // 其他值保持不变
        }
    }

    /**
     * 将数据库类型值转换为前端类型值
     */
    private String convertDatabaseTypeToFrontend(String databaseType) {
        if (databaseType == null) {
            return null;
        }

        // Reverse of convertFrontendTypeToDatabase for the same three pairs; unknown values and
        // null are returned as they are.
        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                return "BOTH";
            default:
                return databaseType; // 其他值保持不变
        }
    }
    /**
     * 新增客户到默认数据源（采购权限只能新增客户端类型，负责人信息自动填充）
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean addCustomer(UnifiedCustomerDTO dto) {
        System.out.println("====================================================");
        System.out.println("➕ 开始新增客户到默认数据源");
        System.out.println("====================================================");
        System.out.println("📋 客户信息: 手机=" + dto.getPhoneNumber() +
                ", 公司=" + dto.getCompany() +
                ", 类型=" + dto.getType() +
                ", 等级=" + dto.getLevel());

        // 转换前端类型为数据库类型
        String databaseType = convertFrontendTypeToDatabase(dto.getType());
        // The DTO is overwritten with the stored form, so every later read of dto.getType() sees
        // it. The check below and the enterprise row therefore get buyer for 客户端, while 供应端
        // becomes seller and is rejected with IllegalArgumentException before anything is written.
        dto.setType(databaseType);
        System.out.println("🔄 类型转换: 前端=" + dto.getType() + " → 数据库=" + databaseType);

        // 后端权限校验：销售端只能新增客户端类型和BOTH类型
        if (!"buyer".equals(dto.getType()) && !"both".equals(dto.getType())) {
            System.out.println("❌ 权限校验失败: 销售端只能新增客户端类型和BOTH客户");
            throw new IllegalArgumentException("采购端权限只能新增客户端类型客户和BOTH类型客户");
        }
        // The level must have text: null, empty or whitespace-only values are rejected before the
        // phone lookup runs.
        System.out.println("✅ 权限校验通过");

        // 校验等级
        if (!StringUtils.hasText(dto.getLevel())) {
            System.out.println("❌ 等级校验失败: 客户等级不能为空");
            throw new IllegalArgumentException("客户等级不能为空");
        }
        System.out.println("✅ 等级校验通过");

        // 检查电话号码重复
        System.out.println("🔍 检查电话号码重复性...");
        // Runs before any insert, so a duplicate number leaves no partial rows. An exception from
        // the contacts count also propagates out of this method.
        if (isPhoneNumberDuplicate(dto.getPhoneNumber())) {
            System.out.println("❌ 电话号码重复: " + dto.getPhoneNumber());
            throw new IllegalArgumentException("电话号码已存在");
        }
        System.out.println("✅ 电话号码检查通过");

        // 保存企业信息
        System.out.println("💾 保存企业信息...");
        // The enterprise, contact and manager rows all take dto.getId() as their shared key. No id
        // is generated here; the caller's value is used as given.
        Enterprise enterprise = new Enterprise();
        enterprise.setId(dto.getId());
        enterprise.setCompany(dto.getCompany());
        enterprise.setRegion(dto.getRegion());
        enterprise.setLevel(dto.getLevel());
        enterprise.setType(dto.getType());
        enterprise.setDemand(dto.getDemand());
        enterprise.setSpec(dto.getSpec());

        int enterpriseRows = enterpriseMapper.insertEnterprise(enterprise);
        System.out.println("✅ 企业信息保存结果: " + enterpriseRows + " 行受影响");

        // 保存联系人信息
        System.out.println("💾 保存联系人信息...");
        Contacts contacts = new Contacts();
        // A random UUID with its hyphens removed (32 hex characters) becomes the contact's own
        // key, separate from the enterprise id.
        String contactId = UUID.randomUUID().toString().replaceAll("-", "");
        contacts.setContact_id(contactId);
        contacts.setId(dto.getId());
        contacts.setNickName(dto.getNickName());
        contacts.setPhoneNumber(dto.getPhoneNumber());
        contacts.setWechat(dto.getWechat());
        contacts.setAccount(dto.getAccount());
        contacts.setAccountNumber(dto.getAccountNumber());
        contacts.setBank(dto.getBank());
        contacts.setAddress(dto.getAddress());
        // Timestamps supplied in the DTO are kept, and only missing ones default to the current
        // time.
        contacts.setCreated_at(dto.getCreated_at() != null ? dto.getCreated_at() : LocalDateTime.now());
        contacts.setUpdated_at(dto.getUpdated_at() != null ? dto.getUpdated_at() : LocalDateTime.now());

        int contactsRows = contactsMapper.insertContacts(contacts);
        System.out.println("✅ 联系人信息保存结果: " + contactsRows + " 行受影响");

        // 添加负责人记录（重要：采购端创建客户时自动填充负责人信息）
        System.out.println("💾 保存负责人信息...");
        Managers managers = new Managers();
        managers.setId(dto.getId());
        // Each of these manager fields falls back to 未分配 when blank, and assistant falls back to
        // 无, so none of them is stored as null or empty text.
        managers.setManagerId(StringUtils.hasText(dto.getManagerId()) ? dto.getManagerId() : "未分配");
        managers.setManagercompany(StringUtils.hasText(dto.getManagercompany()) ? dto.getManagercompany() : "未分配");
        managers.setManagerdepartment(StringUtils.hasText(dto.getManagerdepartment()) ? dto.getManagerdepartment() : "未分配");
        managers.setOrganization(StringUtils.hasText(dto.getOrganization()) ? dto.getOrganization() : "未分配");
        managers.setRole(StringUtils.hasText(dto.getRole()) ? dto.getRole() : "未分配");
        // root is always the string 3 here, the same value the insert branch of
        // updateDefaultCustomer writes.
        managers.setRoot("3");
        managers.setUserName(StringUtils.hasText(dto.getUserName()) ? dto.getUserName() : "未分配");
        managers.setAssistant(StringUtils.hasText(dto.getAssistant()) ? dto.getAssistant() : "无");
        managers.setCreated_at(LocalDateTime.now());
        managers.setUpdated_at(LocalDateTime.now());

        int managersRows = managersMapper.insertManagers(managers);
        System.out.println("✅ 负责人信息保存结果: " + managersRows + " 行受影响");

        // Success needs at least one affected row from each of the three inserts. A false result
        // is returned rather than thrown, so on its own it does not trigger the rollback
        // configured for this method.
        boolean success = enterpriseRows > 0 && contactsRows > 0 && managersRows > 0;
        if (success) {
            System.out.println("🎉 新增客户成功，负责人信息已自动填充");
            System.out.println("📝 负责人信息详情: 负责人id=" + managers.getManagerId() +
                    "负责公司=" + managers.getManagercompany() +
                    ", 负责部门=" + managers.getManagerdepartment() +
                    ", 组织=" + managers.getOrganization() +
                    ", 角色=" + managers.getRole() +
                    ", 负责人=" + managers.getUserName() +
                    ", 协助人=" + managers.getAssistant());
        } else {
            System.out.println("❌ 新增客户失败");
        }
        System.out.println("====================================================");

        return success;
    }

    /**
     * 获取所有企业信息（包含关联数据）
     */
    public List<EnterpriseInfoDTO> getAllEnterpriseInfo() {
        // Failures are printed and rethrown unchanged. Because the method declares no checked
        // exceptions, only unchecked ones can pass through; the getters below follow the same
        // pattern.
        try {
            return enterpriseMapper.selectAllEnterpriseInfo();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据企业ID获取企业信息
     */
    public EnterpriseInfoDTO getEnterpriseInfoById(String id) {
        try {
            return enterpriseMapper.selectEnterpriseInfoById(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 获取所有企业基本信息
     */
    public List<Enterprise> getAllEnterprises() {
        try {
            return enterpriseMapper.selectAllEnterprises();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据企业ID获取联系人信息
     */
    public List<Contacts> getContactsByEnterpriseId(String id) {
        try {
            return contactsMapper.selectContactsByEnterpriseId(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据企业ID获取负责人信息
     */
    public List<Managers> getManagersByEnterpriseId(String id) {
        try {
            return managersMapper.selectManagersByEnterpriseId(id);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 根据关键词搜索企业
     */
    public List<EnterpriseInfoDTO> searchEnterprises(String keyword) {
        try {
            // Filtering happens in memory over the full list, so every search reads all enterprise
            // info first.
            List<EnterpriseInfoDTO> allInfo = enterpriseMapper.selectAllEnterpriseInfo();
            // A null, empty or whitespace-only keyword returns the full list unfiltered.
            if (keyword == null || keyword.trim().isEmpty()) {
                return allInfo;
            }

            List<EnterpriseInfoDTO> result = new ArrayList<>();
            for (EnterpriseInfoDTO info : allInfo) {
                // Entries without an enterprise object are skipped, and null fields compare as
                // empty strings so they never match.
                if (info.getEnterprise() != null) {
                    String company = info.getEnterprise().getCompany() != null ?
                            info.getEnterprise().getCompany().toLowerCase() : "";
                    String region = info.getEnterprise().getRegion() != null ?
                            info.getEnterprise().getRegion().toLowerCase() : "";
                    String type = info.getEnterprise().getType() != null ?
                            info.getEnterprise().getType().toLowerCase() : "";

                    // Case-insensitive substring match on company, region or type; for example,
                    // keyword Buy matches type buyer. The keyword is not trimmed for this
                    // comparison, so a leading space stays part of the search text.
                    if (company.contains(keyword.toLowerCase()) ||
                            region.contains(keyword.toLowerCase()) ||
                            type.contains(keyword.toLowerCase())) {
                        result.add(info);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Updates the enterprise, contact and manager rows for dto.getId() in one transaction. It uses
     * the same type conversion and buyer/both check as addCustomer. Every failure is an exception
     * that rolls back earlier changes, so a normal return is always true.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateDefaultCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
        // 转换前端类型为数据库类型
        String databaseType = convertFrontendTypeToDatabase(dto.getType());
        dto.setType(databaseType);

        // 后端权限校验：销售端只能更新客户端类型客户
        if (!"buyer".equals(dto.getType()) && !"both".equals(dto.getType())) {
            throw new IllegalArgumentException("销售员权限只能更新为客户端类型客户");
        }

        // 更新企业信息
        Enterprise enterprise = new Enterprise();
        enterprise.setId(dto.getId());
        enterprise.setCompany(dto.getCompany());
        enterprise.setRegion(dto.getRegion());
        enterprise.setLevel(dto.getLevel());
        enterprise.setType(dto.getType());
        enterprise.setDemand(dto.getDemand());
        enterprise.setSpec(dto.getSpec());

        int enterpriseRows = enterpriseMapper.updateEnterprise(enterprise);
        // Zero rows means no enterprise matched the id. Throwing here stops the method before
        // contacts are touched.
        if (enterpriseRows <= 0) {
            throw new RuntimeException("更新企业信息失败，企业ID: " + dto.getId());
        }

        // 更新联系人信息
        Contacts contacts = new Contacts();

        // 1. 根据企业ID查找现有的联系人
        List<Contacts> originalContactsList = contactsMapper.selectContactsByEnterpriseId(dto.getId());

        // Only the first contact returned is updated; any further contacts for the enterprise are
        // left as they are.
        if (originalContactsList != null && !originalContactsList.isEmpty()) {
            // 2. 找到联系人，使用其ID进行更新
            Contacts originalContacts = originalContactsList.get(0);
            contacts.setContact_id(originalContacts.getContact_id());
            contacts.setId(dto.getId());
            contacts.setNickName(dto.getNickName());
            // The stored phone number is copied back, so the phone number in the DTO is ignored
            // and cannot be changed through this method. No timestamps are set on this update
            // object.
            contacts.setPhoneNumber(originalContacts.getPhoneNumber()); // 保持原有电话号码
            contacts.setWechat(dto.getWechat());
            contacts.setAccount(dto.getAccount());
            contacts.setAccountNumber(dto.getAccountNumber());
            contacts.setBank(dto.getBank());
            contacts.setAddress(dto.getAddress());

            int contactsRows = contactsMapper.updateContacts(contacts);
            if (contactsRows <= 0) {
                throw new RuntimeException("更新联系人信息失败，联系人ID: " + originalContacts.getContact_id());
            }
        } else {
            // 3. 没有找到联系人，创建新的联系人记录
            System.out.println("未找到现有联系人，创建新的联系人记录");
            contacts.setContact_id(UUID.randomUUID().toString().replaceAll("-", ""));
            contacts.setId(dto.getId());
            contacts.setNickName(dto.getNickName());
            // A contact created on this path gets an empty phone number rather than the submitted
            // one, consistent with this method never writing the DTO's phone.
            contacts.setPhoneNumber(""); // 新记录电话号码为空
            contacts.setWechat(dto.getWechat());
            contacts.setAccount(dto.getAccount());
            contacts.setAccountNumber(dto.getAccountNumber());
            contacts.setBank(dto.getBank());
            contacts.setAddress(dto.getAddress());
            contacts.setCreated_at(LocalDateTime.now());
            contacts.setUpdated_at(LocalDateTime.now());

            int contactsRows = contactsMapper.insertContacts(contacts);
            if (contactsRows <= 0) {
                throw new RuntimeException("创建联系人信息失败");
            }
        }

        // 更新负责人信息（仅当客户等级符合条件且前端提交了负责人信息时）
        // 检查前端是否提交了负责人信息（非空字段）
        boolean hasFrontendManagerInfo =
                StringUtils.hasText(dto.getManagercompany()) ||
                        StringUtils.hasText(dto.getManagerdepartment()) ||
                        StringUtils.hasText(dto.getOrganization()) ||
                        StringUtils.hasText(dto.getRole()) ||
                        StringUtils.hasText(dto.getUserName()) ||
                        StringUtils.hasText(dto.getAssistant());

        // 检查客户等级是否为非公海池客户
        Set<String> nonPublicSeaLevels = Set.of("important", "regular", "low-value", "logistics", "unclassified");
        // Managers change only when the level is one of these five exact strings and at least one
        // of the six manager fields above has text. managerId is not among those fields, so
        // sending only a managerId changes nothing. For example, level important with a role set
        // takes the update path, while a null or other level skips it.
        boolean isNonPublicSeaCustomer = dto.getLevel() != null && nonPublicSeaLevels.contains(dto.getLevel());

        System.out.println("🎯 负责人信息更新检查: 是否非公海池客户=" + isNonPublicSeaCustomer +
                ", 前端是否提交负责人信息=" + hasFrontendManagerInfo);

        // 判断是否需要更新负责人信息：非公海池客户 + 前端提交了负责人信息
        if (isNonPublicSeaCustomer && hasFrontendManagerInfo) {
            System.out.println("✅ 需要更新负责人信息");

            Managers managers = new Managers();
            managers.setId(dto.getId());
            System.out.println("✅ 前端提交了负责人信息，使用前端数据更新");
            // 使用前端传来的负责人信息
            managers.setManagercompany(dto.getManagercompany());
            managers.setManagerdepartment(dto.getManagerdepartment());
            managers.setOrganization(dto.getOrganization());
            managers.setRole(dto.getRole());
            managers.setUserName(dto.getUserName());
            managers.setAssistant(dto.getAssistant());
            managers.setUpdated_at(LocalDateTime.now());

            int managersRows = managersMapper.updateManagers(managers);

            // 如果负责人信息不存在，尝试插入
            if (managersRows <= 0) {
                // Zero updated rows is taken to mean no manager row exists for this enterprise, so
                // the same object is inserted with the caller's managerId from authInfo and root
                // 3. authInfo is read only on this path.
                System.out.println("未找到现有负责人记录，创建新的负责人记录");
                // 创建新的负责人记录
                managers.setManagerId(authInfo.getManagerId());
                managers.setRoot("3");
                managers.setCreated_at(LocalDateTime.now());
                managersRows = managersMapper.insertManagers(managers);

                if (managersRows <= 0) {
                    throw new RuntimeException("更新负责人信息失败");
                }
            }

            System.out.println("✅ 负责人信息更新成功");
        } else {
            System.out.println("ℹ️ 无需更新负责人信息 - " +
                    (!isNonPublicSeaCustomer ? "客户不是非公海池客户" : "") +
                    (!hasFrontendManagerInfo ? "前端未提交负责人信息" : ""));
        }

        return true;
    }

    /**
     * 更新微信客户（支持用户基本信息、产品信息和类型转换）
     */
    public boolean updateWechatCustomer(UnifiedCustomerDTO dto) {
        // 统一类型转换 - 这里需要确保微信数据源也支持BOTH类型
        String type = dto.getType();
        // Same mapping as convertFrontendTypeToDatabase, written inline; unknown values are left
        // unchanged.
        if ("BOTH".equals(type)) {
            type = "both"; // 转换为小写以匹配数据库存储
            dto.setType(type);
        } else if ("客户端".equals(type)) {
            type = "buyer";
            dto.setType(type);
        } else if ("供应端".equals(type)) {
            type = "seller";
            dto.setType(type);
        }

        // Only buyer or both get past this point, so the type part of the product condition below
        // is always true and only the product name decides.
        if (!"buyer".equals(dto.getType()) && !"both".equals(dto.getType())) {
            throw new IllegalArgumentException("销售权限只能更新为供应端类型客户和BOTH类型客户");
        }
        // 查找用户
        UserProductCartDTO user = usersMapper.selectByPhone(dto.getPhoneNumber());
        // An unknown phone number means there is nothing to update, and the method still reports
        // success.
        if (user == null) {
            return true;
        }

        // 更新用户基本信息
        UserProductCartDTO updateUser = new UserProductCartDTO();
        // The user found by phone keeps its userId; the submitted nickname and converted type are
        // written with a fresh update time.
        updateUser.setUserId(user.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        updateUser.setNickName(dto.getNickName());
        updateUser.setType(dto.getType());
        updateUser.setUpdated_at(LocalDateTime.now());

        int rows = usersMapper.updateByPhone(updateUser);
        System.out.println("更新用户基本信息影响行数: " + rows);

        // 如果有产品信息需要更新
        if (("buyer".equals(dto.getType()) || "both".equals(dto.getType())) && dto.getProductName() != null && !dto.getProductName().trim().isEmpty()) {
            System.out.println("更新产品信息");
            // Product fields are written under the user's id. Their row count is only logged and
            // does not affect the returned value.
            int productRows = usersMapper.updateProductBySellerId(
                    user.getUserId(),
                    dto.getProductName(),
                    dto.getVariety(),
                    dto.getSpecification(),
                    dto.getQuantity(),
                    dto.getGrossWeight(),
                    dto.getYolk()
            );
            System.out.println("更新产品信息影响行数: " + productRows);
        }

        // The result reflects only the user update. This method has no @Transactional of its own,
        // unlike the other two write methods.
        return rows > 0;
    }
}
