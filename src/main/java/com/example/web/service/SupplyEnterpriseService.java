/*
 * Serves the purchasing side by adding, reading, searching and updating customers whose data spans
 * enterprise, contacts and managers rows that share one enterprise id, and by updating WeChat-side
 * users and their products. Incoming type labels are normalized to stored values, for example
 * "供应端" to "seller" and "BOTH" to "both", and each of the three write methods then accepts only
 * seller or both. addCustomer checks the phone number against both users and contacts before
 * inserting the three linked rows in one transaction. updateDefaultCustomer rewrites or creates
 * those rows in one transaction, while updateWechatCustomer edits a users row found by phone. The
 * read methods pass mapper results through, logging and rethrowing any exception.
 */
package com.example.web.service;

import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.Contacts;
import com.example.web.entity.Enterprise;
import com.example.web.entity.Managers;
import com.example.web.mapper.SupplyContactsMapper;
import com.example.web.mapper.SupplyEnterpriseMapper;
import com.example.web.mapper.SupplyManagersMapper;
import com.example.web.mapper.SupplyUsersMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 采购端-企业信息Service
 * 操作企业信息相关表（enterprise、contacts、managers），并查询/更新微信数据源用户
 */
@Service
public class SupplyEnterpriseService {
    
    /**
     * Reads and writes enterprise rows and also supplies the joined enterprise, contacts and
     * managers view used by the list, lookup and search methods.
     */
    @Autowired
    private SupplyEnterpriseMapper supplyenterpriseMapper;
    
    /**
     * Reads and writes contacts rows and supplies the phone count that decides duplicates in the
     * default source.
     */
    @Autowired
    private SupplyContactsMapper supplycontactsMapper;
    
    /**
     * Reads, inserts and updates managers rows keyed by the enterprise id.
     */
    @Autowired
    private SupplyManagersMapper supplymanagersMapper;
    
    /**
     * Looks up WeChat-side users by phone and updates their basic fields and the products of a
     * seller.
     */
    @Autowired
    private SupplyUsersMapper supplyusersMapper;
    
    @Autowired
    private SupplyPoolCustomerService supplypoolCustomerService;
    
    /**
     * 检查电话号码是否重复
     * 采购端需要同时检查微信数据源和默认数据源，确保电话号码在所有数据源中都是唯一的
     */
    public boolean isPhoneNumberDuplicate(String phoneNumber) {
        // 1. 检查微信数据源（users表）
        boolean wechatDuplicate = false;
        // A failed users lookup is only logged, which leaves wechatDuplicate false, so the result
        // then depends on the contacts table alone.
        try {
            UserProductCartDTO existingUser = supplyusersMapper.selectByPhone(phoneNumber);
            wechatDuplicate = (existingUser != null);
            if (wechatDuplicate) {
                System.out.println("❌ [采购端] 电话号码在微信数据源中已存在: " + phoneNumber);
            }
        } catch (Exception e) {
            System.err.println("[采购端] 查询微信数据源电话号码失败: " + e.getMessage());
        }
        
        // 2. 检查默认数据源（contacts表）
        boolean defaultDuplicate = false;
        try {
            // Unlike the WeChat lookup, an exception here is rethrown, so a failed query never
            // counts as unique.
            int count = supplycontactsMapper.countByPhoneNumber(phoneNumber);
            // Any positive count is a duplicate, so a phone stored on two contacts rows counts the
            // same as one.
            defaultDuplicate = (count > 0);
            if (defaultDuplicate) {
                System.out.println("❌ [采购端] 电话号码在默认数据源中已存在: " + phoneNumber);
            }
        } catch (Exception e) {
            System.err.println("[采购端] 查询默认数据源电话号码失败: " + e.getMessage());
            throw e;
        }
        
        // 3. 综合判断：只要在任何一个数据源中存在，就认为是重复的
        boolean isDuplicate = wechatDuplicate || defaultDuplicate;
        
        System.out.println("📞 [采购端] 电话号码重复检查结果: " + phoneNumber + 
            " -> 微信数据源:" + wechatDuplicate + ", 默认数据源:" + defaultDuplicate + 
            ", 最终结果:" + isDuplicate);
        
        // True if either source holds the number, e.g. absent from users but counted once in
        // contacts gives false || true = true.
        return isDuplicate;
    }
    
    /**
     * 转换前端类型到数据库实际值
     * 前端发送的是中文或BOTH，需要转换为数据库实际值
     */
    private String convertFrontendTypeToDatabase(String frontendType) {
        // Null passes through, and both callers then reject it because null equals neither
        // "seller" nor "both".
        if (frontendType == null) {
            return null;
        }
        
        // Only the three listed labels are mapped, e.g. "客户端" becomes "buyer", which the callers
        // then reject. Any other value, such as "seller" or "Seller", is returned unchanged and
        // must already match exactly to pass validation.
        switch (frontendType) {
            case "供应端":
                return "seller";
            case "客户端":
                return "buyer";
            case "BOTH":
                return "both";
            default:
                // 如果已经是英文值，直接返回
                return frontendType;
        }
    }
    
    /**
     * 转换数据库实际值到前端类型
     * 数据库存储的是英文值，需要转换为前端期望的中文或BOTH
     */
    private String convertDatabaseTypeToFrontend(String databaseType) {
        if (databaseType == null) {
            return null;
        }
        
        // Reverses convertFrontendTypeToDatabase for the three stored values, e.g. "both" becomes
        // "BOTH". Unknown values come back as given.
        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                return "BOTH";
            default:
                // 如果已经是中文值，直接返回
                return databaseType;
        }
    }
    
    /**
     * 采购端新增客户到默认数据源
     * 采购端只能新增供应端类型和BOTH类型客户到默认数据源，自动填充负责人信息
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean addCustomer(UnifiedCustomerDTO dto) {
        System.out.println("====================================================");
        System.out.println("➕ [采购端] 开始新增客户到默认数据源");
        System.out.println("====================================================");
        System.out.println("📋 客户信息: 手机=" + dto.getPhoneNumber() + 
                          ", 公司=" + dto.getCompany() + 
                          ", 类型=" + dto.getType() + 
                          ", 等级=" + dto.getLevel());
        
        // 1. 转换类型并验证权限：采购端只能新增供应端类型客户和BOTH类型客户
        String frontendType = dto.getType();
        String databaseType = convertFrontendTypeToDatabase(frontendType);
        // The caller's dto is changed in place, so after this call it holds the stored value, such
        // as "seller", not the label that was sent.
        dto.setType(databaseType);
        System.out.println("🔄 [采购端] 类型转换: 前端=" + frontendType + " → 数据库=" + databaseType);
        
        // 验证类型（包括BOTH类型）
        if (!"seller".equals(dto.getType()) && !"both".equals(dto.getType())) {
            System.out.println("❌ [采购端] 权限校验失败: 采购端只能新增供应端类型客户和BOTH类型客户");
            throw new IllegalArgumentException("采购端权限只能新增供应端类型客户和BOTH类型客户");
        }
        System.out.println("✅ [采购端] 权限校验通过");
        
        // 2. 验证等级
        if (!StringUtils.hasText(dto.getLevel())) {
            System.out.println("❌ [采购端] 等级校验失败: 客户等级不能为空");
            throw new IllegalArgumentException("客户等级不能为空");
        }
        System.out.println("✅ [采购端] 等级校验通过");
        
        // 3. 检查电话号码重复性
        System.out.println("🔍 [采购端] 检查电话号码重复性...");
        // Runs before any insert, so a duplicate number or a failed contacts lookup throws while
        // nothing has been written yet.
        if (isPhoneNumberDuplicate(dto.getPhoneNumber())) {
            System.out.println("❌ [采购端] 电话号码重复: " + dto.getPhoneNumber());
            throw new IllegalArgumentException("电话号码已存在");
        }
        System.out.println("✅ [采购端] 电话号码检查通过");
        
        // 4. 保存到默认数据源
        System.out.println("💾 [采购端] 保存企业信息...");
        // 保存企业信息
        Enterprise enterprise = new Enterprise();
        // The caller's id is the shared key for the enterprise, contacts and managers rows.
        // Nothing here generates it.
        enterprise.setId(dto.getId());
        enterprise.setCompany(dto.getCompany());
        enterprise.setRegion(dto.getRegion());
        enterprise.setLevel(dto.getLevel());
        enterprise.setType(dto.getType());
        enterprise.setDemand(dto.getDemand());
        enterprise.setSpec(dto.getSpec());
        
        int enterpriseRows = supplyenterpriseMapper.insertEnterprise(enterprise);
        System.out.println("✅ [采购端] 企业信息保存结果: " + enterpriseRows + " 行受影响");
        
        // 保存联系人信息
        System.out.println("💾 [采购端] 保存联系人信息...");
        Contacts contacts = new Contacts();
        // 生成UUID作为联系人ID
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
        // Timestamps supplied in the dto are kept, and only missing ones fall back to the current
        // time.
        contacts.setCreated_at(dto.getCreated_at() != null ? dto.getCreated_at() : LocalDateTime.now());
        contacts.setUpdated_at(dto.getUpdated_at() != null ? dto.getUpdated_at() : LocalDateTime.now());
        
        int contactsRows = supplycontactsMapper.insertContacts(contacts);
        System.out.println("✅ [采购端] 联系人信息保存结果: " + contactsRows + " 行受影响");
        
        // 保存负责人信息
        System.out.println("💾 [采购端] 保存负责人信息...");
        Managers managers = new Managers();
        managers.setId(dto.getId());
        // Each manager field falls back to "未分配" when it is null, empty or blank. The assistant
        // field falls back to "无" instead.
        managers.setManagerId(StringUtils.hasText(dto.getManagerId()) ? dto.getManagerId() : "未分配");
        // 采购端自动填充负责人信息
        managers.setManagercompany(StringUtils.hasText(dto.getManagercompany()) ? dto.getManagercompany() : "未分配");
        managers.setManagerdepartment(StringUtils.hasText(dto.getManagerdepartment()) ? dto.getManagerdepartment() : "未分配");
        managers.setOrganization(StringUtils.hasText(dto.getOrganization()) ? dto.getOrganization() : "未分配");
        managers.setRole(StringUtils.hasText(dto.getRole()) ? dto.getRole() : "未分配");
        managers.setRoot("2"); // 采购端根权限为2
        managers.setUserName(StringUtils.hasText(dto.getUserName()) ? dto.getUserName() : "未分配");
        managers.setAssistant(StringUtils.hasText(dto.getAssistant()) ? dto.getAssistant() : "无");
        managers.setCreated_at(LocalDateTime.now());
        managers.setUpdated_at(LocalDateTime.now());
        
        int managersRows = supplymanagersMapper.insertManagers(managers);
        System.out.println("✅ [采购端] 负责人信息保存结果: " + managersRows + " 行受影响");
        
        // Each of the three inserts must report at least one row. A false result is returned
        // rather than thrown, so the transaction does not roll back on that account.
        boolean success = enterpriseRows > 0 && contactsRows > 0 && managersRows > 0;
        if (success) {
            System.out.println("🎉 [采购端] 新增客户成功，负责人信息已自动填充");
            System.out.println("📝 [采购端] 负责人信息详情: " +
                    "负责人id=" + managers.getManagerId() +
                    "负责公司=" + managers.getManagercompany() +
                    ", 负责部门=" + managers.getManagerdepartment() +
                    ", 组织=" + managers.getOrganization() +
                    ", 角色=" + managers.getRole() +
                    ", 负责人=" + managers.getUserName() +
                    ", 协助人=" + managers.getAssistant());
        } else {
            System.out.println("❌ [采购端] 新增客户失败");
        }
        System.out.println("====================================================");
        return success;
    }
    
    /**
     * 查询所有企业信息（包含联系人和负责人）
     */
    public List<EnterpriseInfoDTO> getAllEnterpriseInfo() {
        try {
            // An exception is logged with its stack trace and rethrown unchanged, so callers still
            // see the original failure.
            return supplyenterpriseMapper.selectAllEnterpriseInfo();
        } catch (Exception e) {
            System.err.println("[采购端] 获取所有企业信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 根据企业ID查询企业信息（包含联系人和负责人）
     */
    public EnterpriseInfoDTO getEnterpriseInfoById(String id) {
        try {
            // The id is passed to the mapper without any check, so a null or blank id reaches the
            // query as given.
            System.out.println("🔍 [采购端] 根据企业ID查询信息: " + id);
            // The result is null when no enterprise matches; a failed query is rethrown.
            return supplyenterpriseMapper.selectEnterpriseInfoById(id);
        } catch (Exception e) {
            System.err.println("[采购端] 根据企业ID查询信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 查询所有企业基本信息
     */
    public List<Enterprise> getAllEnterprises() {
        try {
            return supplyenterpriseMapper.selectAllEnterprises();
        } catch (Exception e) {
            System.err.println("[采购端] 获取所有企业基本信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 根据企业ID查询联系人信息
     */
    public List<Contacts> getContactsByEnterpriseId(String id) {
        try {
            // Returns every contact stored under the enterprise id, while updateDefaultCustomer
            // later edits only the first of them.
            return supplycontactsMapper.selectContactsByEnterpriseId(id);
        } catch (Exception e) {
            System.err.println("[采购端] 根据企业ID获取联系人信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 根据企业ID查询负责人信息
     */
    public List<Managers> getManagersByEnterpriseId(String id) {
        try {
            return supplymanagersMapper.selectManagersByEnterpriseId(id);
        } catch (Exception e) {
            System.err.println("[采购端] 根据企业ID获取负责人信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 企业搜索（支持名称、地区和业务类型）
     */
    public List<EnterpriseInfoDTO> searchEnterprises(String keyword) {
        try {
            System.out.println("🔍 [采购端] 搜索企业信息，关键词: " + keyword);
            // The full joined list is loaded on every call and filtered in memory, so the cost
            // grows with the table even for narrow keywords.
            List<EnterpriseInfoDTO> allInfo = supplyenterpriseMapper.selectAllEnterpriseInfo();
            
            // 如果关键词为空，返回所有数据
            if (keyword == null || keyword.trim().isEmpty()) {
                // A null or blank keyword returns every row, including rows whose enterprise part
                // is null.
                return allInfo;
            }
            
            // 过滤匹配的企业信息
            List<EnterpriseInfoDTO> result = new ArrayList<>();
            for (EnterpriseInfoDTO info : allInfo) {
                // When a keyword is given, rows without an enterprise part are dropped. Missing
                // fields are matched as empty strings.
                if (info.getEnterprise() != null) {
                    String company = info.getEnterprise().getCompany() != null ? 
                                   info.getEnterprise().getCompany().toLowerCase() : "";
                    String region = info.getEnterprise().getRegion() != null ? 
                                   info.getEnterprise().getRegion().toLowerCase() : "";
                    String type = info.getEnterprise().getType() != null ? 
                                   info.getEnterprise().getType().toLowerCase() : "";
                    
                    // 检查是否匹配关键词（公司名称、地区或业务类型）
                    if (company.contains(keyword.toLowerCase()) || 
                        region.contains(keyword.toLowerCase()) ||
                        type.contains(keyword.toLowerCase())) {
                        // Matching is a case-insensitive substring test against the stored values,
                        // e.g. keyword "SELL" matches type "seller" and keyword "east" matches
                        // region "Northeast". A keyword with surrounding spaces is not trimmed
                        // before matching.
                        result.add(info);
                    }
                }
            }
            
            return result;
        } catch (Exception e) {
            System.err.println("[采购端] 搜索企业信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 采购权限更新默认数据源客户
     * 采购员只能更新为供应端类型和BOTH类型，新建负责人记录时使用当前管理员编号
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateDefaultCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
        // 1. 转换类型并验证权限
        String databaseType = convertFrontendTypeToDatabase(dto.getType());
        // The dto is mutated here just as in addCustomer. The level is not validated on this path.
        dto.setType(databaseType);
        
        // 验证类型（包括BOTH类型）
        if (!"seller".equals(dto.getType()) && !"both".equals(dto.getType())) {
            throw new IllegalArgumentException("采购员权限只能更新为供应端类型客户和BOTH类型客户");
        }
        
        // 2. 更新企业信息
        Enterprise enterprise = new Enterprise();
        enterprise.setId(dto.getId());
        enterprise.setCompany(dto.getCompany());
        enterprise.setRegion(dto.getRegion());
        enterprise.setLevel(dto.getLevel());
        enterprise.setType(dto.getType());
        enterprise.setDemand(dto.getDemand());
        enterprise.setSpec(dto.getSpec());
        
        int enterpriseRows = supplyenterpriseMapper.updateEnterprise(enterprise);
        // Zero rows means no enterprise carries this id. Throwing rolls back the whole
        // transaction, so no contacts or managers change either.
        if (enterpriseRows <= 0) {
            throw new RuntimeException("更新企业信息失败，企业ID: " + dto.getId());
        }
        
        // 3. 更新联系人信息（保持电话号码不变）
        Contacts contacts = new Contacts();
        // 获取现有的联系人信息
        List<Contacts> originalContactsList = supplycontactsMapper.selectContactsByEnterpriseId(dto.getId());
        // Only the first contact returned for the enterprise is rewritten, and any others stay as
        // they were.
        if (originalContactsList != null && !originalContactsList.isEmpty()) {
            Contacts originalContacts = originalContactsList.get(0);
            contacts.setContact_id(originalContacts.getContact_id()); // 使用现有的联系人ID
            contacts.setId(dto.getId());
            contacts.setNickName(dto.getNickName());
            // 保持原电话号码不变
            contacts.setPhoneNumber(originalContacts.getPhoneNumber());
            contacts.setWechat(dto.getWechat());
            contacts.setAccount(dto.getAccount());
            contacts.setAccountNumber(dto.getAccountNumber());
            contacts.setBank(dto.getBank());
            contacts.setAddress(dto.getAddress());
            
            int contactsRows = supplycontactsMapper.updateContacts(contacts);
            // A zero-row contacts update throws, which also undoes the enterprise update made
            // above.
            if (contactsRows <= 0) {
                throw new RuntimeException("更新联系人信息失败，联系人ID: " + originalContacts.getContact_id());
            }
        } else {
            System.out.println("[采购端] 未找到现有联系人，创建新的联系人记录");
            // 如果没有找到现有联系人，创建新的联系人记录（使用UUID作为联系人ID）
            contacts.setContact_id(UUID.randomUUID().toString().replaceAll("-", ""));
            contacts.setId(dto.getId());
            contacts.setNickName(dto.getNickName());
            // A contact created here has an empty phone, so countByPhoneNumber never matches it
            // for a real number.
            contacts.setPhoneNumber(""); // 新建的联系人电话号码设置为空
            contacts.setWechat(dto.getWechat());
            contacts.setAccount(dto.getAccount());
            contacts.setAccountNumber(dto.getAccountNumber());
            contacts.setBank(dto.getBank());
            contacts.setAddress(dto.getAddress());
            contacts.setCreated_at(LocalDateTime.now());
            contacts.setUpdated_at(LocalDateTime.now());
            
            int contactsRows = supplycontactsMapper.insertContacts(contacts);
            if (contactsRows <= 0) {
                throw new RuntimeException("创建联系人信息失败");
            }
        }
        
        // 4. 更新负责人信息
        // 只有当客户等级不是公海池客户时，才更新负责人信息
        // 定义非公海池等级集合
        Set<String> nonPublicSeaLevels = Set.of("important", "regular", "low-value", "logistics", "unclassified");
        // 检查客户等级是否属于非公海池等级
        boolean isNonPublicSeaCustomer = dto.getLevel() != null && nonPublicSeaLevels.contains(dto.getLevel());

        // 检查前端是否提交了负责人相关信息
        boolean hasFrontendManagerInfo = StringUtils.hasText(dto.getManagercompany()) ||
                                    StringUtils.hasText(dto.getManagerdepartment()) ||
                                    StringUtils.hasText(dto.getOrganization()) ||
                                    StringUtils.hasText(dto.getRole()) ||
                                    StringUtils.hasText(dto.getUserName()) ||
                                    StringUtils.hasText(dto.getAssistant());
        
        System.out.println("🎯 [采购端] 默认数据源负责人更新检查: 客户等级=" + dto.getLevel() + ", 是否非公海池=" + isNonPublicSeaCustomer + 
                          ", 前端提交负责人信息=" + hasFrontendManagerInfo);
        
        // 更新负责人信息：只有客户等级不是公海池客户且前端提交了负责人信息时，才更新负责人信息
        if (isNonPublicSeaCustomer && hasFrontendManagerInfo) {
            // Reached only when the level is exactly one of the five listed values, compared
            // case-sensitively so "Important" is skipped, and at least one of six manager fields
            // has text. managerId is not among the fields checked.
            System.out.println("✅ [采购端] 更新默认数据源负责人信息");
            Managers managers = new Managers();
            managers.setId(dto.getId());
            // 使用前端提交的负责人信息
            managers.setManagercompany(dto.getManagercompany());
            managers.setManagerdepartment(dto.getManagerdepartment());
            managers.setOrganization(dto.getOrganization());
            managers.setRole(dto.getRole());
            managers.setUserName(dto.getUserName());
            managers.setAssistant(dto.getAssistant());
            managers.setUpdated_at(LocalDateTime.now());
            
            // Fields the dto leaves null are passed to updateManagers as null. The root and
            // managerId fields are not set on this object at this point.
            int managersRows = supplymanagersMapper.updateManagers(managers);
            if (managersRows <= 0) {
                System.out.println("[采购端] 未找到现有负责人记录，创建新的负责人记录");
                // 如果没有找到现有负责人记录，创建新的负责人记录
                managers.setManagerId(authInfo.getManagerId()); // 使用当前管理员编号
                managers.setRoot("2"); // 采购端根权限为2
                managers.setCreated_at(LocalDateTime.now());
                managersRows = supplymanagersMapper.insertManagers(managers);
                if (managersRows <= 0) {
                    throw new RuntimeException("更新负责人信息失败");
                }
            }
            System.out.println("✅ [采购端] 默认数据源负责人信息更新完成，影响行数: " + managersRows);
        } else {
            System.out.println("ℹ️ [采购端] 跳过默认数据源负责人信息更新");
            // When both conditions fail, only the public-pool reason is logged.
            if (!isNonPublicSeaCustomer) {
                System.out.println("   原因: 客户是公海池客户，等级=" + dto.getLevel());
            } else if (!hasFrontendManagerInfo) {
                System.out.println("   原因: 前端未提交负责人信息");
            }
        }
        
        // Every failure above throws and rolls back, so any value that reaches the caller is true.
        return true;
    }
    
    /**
     * 采购权限更新微信数据源客户
     * 采购员只能更新为供应端类型和BOTH类型
     */
    public boolean updateWechatCustomer(UnifiedCustomerDTO dto) {
        // 转换类型并验证权限（支持中文、英文、BOTH）
        String type = dto.getType();
        // Same mapping as convertFrontendTypeToDatabase written inline. Unmatched values stay as
        // sent, e.g. "buyer" passes through and is then rejected.
        if ("BOTH".equals(type)) {
            type = "both";
            dto.setType(type);
        } else if ("客户端".equals(type)) {
            type = "buyer";
            dto.setType(type);
        } else if ("供应端".equals(type)) {
            type = "seller";
            dto.setType(type);
        }
        
        // 验证类型（包括BOTH类型）
        if (!"seller".equals(dto.getType()) && !"both".equals(dto.getType())) {
            throw new IllegalArgumentException("采购权限只能更新为供应端类型客户和BOTH类型客户");
        }
        
        // 获取用户信息
        UserProductCartDTO user = supplyusersMapper.selectByPhone(dto.getPhoneNumber());
        if (user == null) {
            // Returns true with no writes at all, so callers cannot tell a missing user from an
            // update.
            return true; // 微信数据源中没有该用户时视为成功
        }
        
        // 更新用户基本信息
        UserProductCartDTO updateUser = new UserProductCartDTO();
        updateUser.setUserId(user.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        updateUser.setNickName(dto.getNickName());
        updateUser.setType(dto.getType());
        updateUser.setUpdated_at(LocalDateTime.now());
        
        // Carries the found userId along with the phone. Only nickname, type and the update time
        // are changed.
        int rows = supplyusersMapper.updateByPhone(updateUser);
        System.out.println("[采购端] 更新用户基本信息影响行数: " + rows);
        
        // 更新产品信息（仅供应端需要）
        if (("seller".equals(dto.getType()) || "both".equals(dto.getType())) 
            && dto.getProductName() != null && !dto.getProductName().trim().isEmpty()) {
            System.out.println("[采购端] 更新产品信息");
            int productRows = supplyusersMapper.updateProductBySellerId(
                user.getUserId(),
                dto.getProductName(),
                dto.getVariety(),
                dto.getSpecification(),
                dto.getQuantity(),
                dto.getGrossWeight(),
                dto.getYolk()
            );
            System.out.println("[采购端] 更新产品信息影响行数: " + productRows);
        }
        
        // Reflects only the users update. A product update that touches zero rows does not change
        // the result.
        return rows > 0;
    }
}
