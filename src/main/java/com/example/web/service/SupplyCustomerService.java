/*
 * Reads and updates purchase-side customers, both user records found by phone number or user id
 * and enterprise records reached through SupplyEnterpriseService. Every update checks its key,
 * normalizes the type and rejects anything but seller or both before any write. The phone-based
 * updates then write basic fields, one contact and one product. Only after that do they insert or
 * update the user's UsersManagements row, when the level leaves a public sea pool or stays outside
 * one with manager fields submitted. Lookups by phone or user id require a stored type of seller
 * or both and apply pool and manager visibility rules before building a UnifiedCustomerDTO.
 */
package com.example.web.service;

import com.example.web.annotation.DataSource;
import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.Managers;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.SupplyContactsMapper;
import com.example.web.mapper.SupplyEnterpriseMapper;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.mapper.SupplyUsersMapper;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 采购端客户更新服务
 * 功能：负责人信息管理、双数据源更新策略
 */
@Service
@RequiredArgsConstructor
public class SupplyCustomerService {

    @Autowired
    private SupplyContactsMapper supplyContactsMapper;
    /**
     * Spring fills these references through field injection, because no field is final and the
     * Lombok constructor therefore takes no arguments. This mapper reads users by phone and
     * performs the updateByPhone write. It also handles contact and product updates and lists the
     * seller products used to pick a product id.
     */
    @Autowired
    private SupplyUsersMapper supplyUsersMapper;
    /**
     * Used only by checkDefaultCustomerExists, which reads enterprise info by id directly instead
     * of going through the enterprise service.
     */
    @Autowired
    private SupplyEnterpriseMapper supplyEnterpriseMapper;
    /**
     * Reads and writes the per-user manager rows. Every permission check and both manager-record
     * upsert paths query it by user id.
     */
    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    /**
     * Supplies enterprise info for getCustomerById and performs the whole write in
     * updateDefaultCustomer.
     */
    @Autowired
    private SupplyEnterpriseService supplyEnterpriseService;

    /**
     * Supplies the wechat user lookups used by getCustomerByPhone and getWechatCustomerById.
     */
    @Autowired
    private SupplyPoolCustomerService supplyPoolCustomerService;

   /**
    * Phone-keyed update run inside one transaction. Any exception in the try block is rethrown as
    * a RuntimeException, so the user, contact, product and manager writes roll back together. The
    * manager step must come last because it compares the level stored before the write with the
    * level submitted in the DTO.
    */
   @DataSource("wechat") // 先切换到 wechat，事务连接取自 wechat 数据源
   @Transactional(rollbackFor = Exception.class)
   public boolean updatePhoneBasedCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
       // Runs outside the try, so a blank phone number surfaces as the plain
       // IllegalArgumentException rather than as the wrapped update failure.
       validatePhoneNumber(dto.getPhoneNumber());

       System.out.println("\uD83D\uDE80 [采购端] 开始精确更新公海池客户信息，手机号: " + dto.getPhoneNumber());

       try {
           // Throws when no user has this phone number. The returned row supplies the user id for
           // every later write and the level as it was before the update.
           UserProductCartDTO existingUser = validateAndGetUser(dto.getPhoneNumber());
           String userId = existingUser.getUserId();

           // Normalizing first maps case variants and the Chinese labels to lowercase values, so
           // the conversion below sees 'seller', 'buyer' or 'both' for every known input. For
           // example, 'Seller' becomes 'seller'.
           String normalizedType = normalizeCustomerType(dto.getType());
           dto.setType(normalizedType);

           // 客户等级变化检查
           String originalLevel = existingUser.getLevel();
           // Taken straight from the DTO, not merged with the stored level. A blank submitted
           // level therefore matches neither level set in checkAndUpdateManagerInfo, and no
           // manager record is touched, even though updateUserBasicInfo keeps the stored level.
           String newLevel = dto.getLevel();
           System.out.println("📊 客户等级变化检查 - 原始: " + originalLevel + ", 新: " + newLevel);

           // 🔍 类型转换调试
           System.out.println("🔄 开始类型转换，原始类型: " + dto.getType());
           String originalType = dto.getType();
           // Upper-cases and maps again. An already normalized 'both' comes back as 'both', while
           // an unknown type passes through unchanged and is then rejected by the permission
           // check.
           String convertedType = convertCustomerType(originalType);
           dto.setType(convertedType);
           System.out.println("🔄 类型转换完成: " + originalType + " → " + convertedType);

           // 🔐 权限校验调试信息
           System.out.println("🔐 开始权限校验，当前类型: " + dto.getType());
           // Throws IllegalArgumentException for anything but seller or both. The catch below
           // wraps it, so the caller sees a RuntimeException, and no write has happened yet.
           validatePurchasePermission(dto.getType());

           // Basic fields are written first. This write throws when it updates no row, which stops
           // the contact, product and manager steps.
           updateUserBasicInfo(dto, existingUser);
           updateContactInfoPrecise(dto, userId);
           // Contact and product each pick one of three update strategies from what the DTO
           // carries; the precedence is in updateContactInfoPrecise and updateProductInfoPrecise.
           updateProductInfoPrecise(dto, userId);

           // 检查并更新负责人信息（传递前端数据）
           checkAndUpdateManagerInfo(originalLevel, newLevel, dto, userId, authInfo);

           System.out.println("✅ 公海池客户信息精确更新成功");
           return true;

       } catch (Exception e) {
           System.err.println("❌ 精确更新公海池客户信息失败: " + e.getMessage());
           e.printStackTrace();
           // Wrapping keeps the original exception as the cause. With rollbackFor =
           // Exception.class it rolls back every write made above.
           throw new RuntimeException("更新公海池客户信息失败: " + e.getMessage(), e);
       }
   }

    /**
     * 将前端类型转换为数据库存储格式
     */
    private String convertCustomerType(String originalType) {
        // A null type defaults to 'seller', which then passes the purchase permission check.
        if (originalType == null) {
            System.out.println("⚠️ 客户类型为空，使用默认值 seller");
            return "seller";
        }

        // Compared upper-cased, so 'both', 'Both' and 'BOTH' all give 'both'. The Chinese labels
        // have no case and match only as written.
        switch (originalType.toUpperCase()) {
            case "BOTH":
            case "供应端&BOTH":
                System.out.println("🔄 转换 BOTH 类型");
                return "both";
            case "客户端":
            case "BUYER":
                System.out.println("🔄 转换 buyer 类型");
                return "buyer";
            case "供应端":
            case "SELLER":
                System.out.println("🔄 转换 seller 类型");
                return "seller";
            // Any other value, for example 'vendor', is returned unchanged and left for
            // validatePurchasePermission to reject.
            default:
                System.out.println("⚠️ 未知类型: " + originalType + "，使用原值");
                return originalType;
        }
    }

    // ==================== 负责人管理 ====================

    /**
     * 检查并更新负责人信息
     */
    private void checkAndUpdateManagerInfo(String originalLevel, String newLevel, UnifiedCustomerDTO dto, String userId, ManagerAuthInfo authInfo) {
        // 公海池等级类型
        Set<String> publicSeaLevels = Set.of("company-sea-pools", "organization-sea-pools", "department-sea-pools", "公海池");

        // 非公海池等级类型
        Set<String> nonPublicSeaLevels = Set.of("important", "regular", "low-value", "logistics", "unclassified");

        // 情况1：公海池转非公海池
        boolean isFromPublicSeaToNonPublic = originalLevel != null && publicSeaLevels.contains(originalLevel) &&
                newLevel != null && nonPublicSeaLevels.contains(newLevel);

        // 情况2：非公海池客户且前端提交了负责人信息
        boolean isNonPublicSeaWithManagerUpdate = originalLevel != null && nonPublicSeaLevels.contains(originalLevel) &&
                newLevel != null && nonPublicSeaLevels.contains(newLevel) &&
                hasFrontendManagerInfo(dto);

        // Decides from the level before the update and the submitted level whether the manager row
        // changes. Example: 'company-sea-pools' to 'important' takes case 1 whatever the manager
        // fields hold. 'regular' to 'important' takes case 2 only if a manager field is non-blank.
        // A move into a pool, or a null or unlisted level on either side, does nothing.
        System.out.println("🎯 负责人信息更新检查: 公海池→非公海池=" + isFromPublicSeaToNonPublic +
                ", 非公海池更新负责人=" + isNonPublicSeaWithManagerUpdate);

        // When a pool customer is claimed without manager fields, the current manager's login info
        // becomes the record. When any manager field is submitted, the DTO values are used
        // instead.
        if (isFromPublicSeaToNonPublic || isNonPublicSeaWithManagerUpdate) {
            System.out.println("🎯 需要处理负责人信息，数据来源: " + (hasFrontendManagerInfo(dto) ? "前端提交" : "登录信息"));
            handleManagerRecord(userId, dto, authInfo, hasFrontendManagerInfo(dto));
            System.out.println("✅ 负责人信息处理成功");
        } else {
            System.out.println("ℹ️ 无需处理负责人信息");
            System.out.println("   原始等级: " + originalLevel + ", 新等级: " + newLevel);
            System.out.println("   前端提交负责人信息: " + hasFrontendManagerInfo(dto));
        }
    }

    /**
     * 检查前端DTO中是否有负责人信息
     */
    private boolean hasFrontendManagerInfo(UnifiedCustomerDTO dto) {
        // True when any of six DTO manager fields has non-whitespace text. managerId is not among
        // them, so a DTO carrying only managerId counts as having no manager info.
        return StringUtils.hasText(dto.getManagercompany()) ||
                StringUtils.hasText(dto.getManagerdepartment()) ||
                StringUtils.hasText(dto.getOrganization()) ||
                StringUtils.hasText(dto.getRole()) ||
                StringUtils.hasText(dto.getUserName()) ||
                StringUtils.hasText(dto.getAssistant());
    }

    /**
     * 处理负责人记录
     */
    private void handleManagerRecord(String userId, UnifiedCustomerDTO dto, ManagerAuthInfo authInfo, boolean useFrontendData) {
        // Upserts the single manager row for userId: an existing row is updated in place,
        // otherwise a new one is inserted. Afterwards the row is read back only so it can be
        // logged.
        try {
            System.out.println("🔍 开始处理负责人记录，用户ID: " + userId);
            System.out.println("📝 数据来源: " + (useFrontendData ? "前端提交" : "登录信息"));

            UsersManagements existingManager = supplyUsersManagementsMapper.findByUserId(userId);

            if (existingManager != null) {
                System.out.println("🔄 负责人记录已存在，进行更新");
                updateExistingManagerRecord(existingManager, dto, authInfo, useFrontendData);
            } else {
                System.out.println("➕ 创建新的负责人记录");
                createNewManagerRecord(userId, dto, authInfo, useFrontendData);
            }

            // 验证操作结果
            UsersManagements verifiedManager = supplyUsersManagementsMapper.findByUserId(userId);
            // The read-back result is only logged; a missing row at this point does not fail the
            // update.
            System.out.println("✅ 负责人信息验证: " + (verifiedManager != null ? "成功" : "失败"));
            if (verifiedManager != null) {
                System.out.println("📝 验证后的负责人信息: 公司=" + verifiedManager.getManagercompany() +
                        ", 部门=" + verifiedManager.getManagerdepartment() +
                        ", 组织=" + verifiedManager.getOrganization() +
                        ", 角色=" + verifiedManager.getRole() +
                        ", 负责人=" + verifiedManager.getUserName() +
                        ", 协助人=" + verifiedManager.getAssistant());
            }

        } catch (Exception e) {
            System.err.println("❌ 处理负责人记录失败: " + e.getMessage());
            e.printStackTrace();
            // Rethrown as a RuntimeException so that an enclosing transaction, such as the one in
            // updatePhoneBasedCustomer, rolls back.
            throw new RuntimeException("处理负责人记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理负责人记录（仅使用登录信息）
     */
    private void handleManagerRecord(String userId, ManagerAuthInfo authInfo) {
        // Login-info-only variant of the upsert above. It uses the same lookup, update-or-insert
        // choice and read-back, but every manager field comes from authInfo.
        try {
            System.out.println("🔍 [采购端] 开始处理负责人记录，用户ID: " + userId);

            UsersManagements existingManager = supplyUsersManagementsMapper.findByUserId(userId);

            if (existingManager != null) {
                System.out.println("🔄 负责人记录已存在，进行更新");
                updateExistingManagerRecord(existingManager, authInfo);
            } else {
                System.out.println("➕ 创建新的负责人记录");
                createNewManagerRecord(userId, authInfo);
            }

            // 验证操作结果
            UsersManagements verifiedManager = supplyUsersManagementsMapper.findByUserId(userId);
            System.out.println("✅ 负责人信息验证: " + (verifiedManager != null ? "成功" : "失败"));
            if (verifiedManager != null) {
                System.out.println("📝 验证后的负责人信息: 公司=" + verifiedManager.getManagercompany() +
                        ", 部门=" + verifiedManager.getManagerdepartment() +
                        ", 组织=" + verifiedManager.getOrganization() +
                        ", 角色=" + verifiedManager.getRole() +
                        ", 负责人=" + verifiedManager.getUserName() +
                        ", 协助人=" + verifiedManager.getAssistant());
            }

        } catch (Exception e) {
            System.err.println("❌ 处理负责人记录失败: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("处理负责人记录失败: " + e.getMessage(), e);
        }
    }

    /**
     * 更新现有负责人记录（支持前端数据）
     */
    private void updateExistingManagerRecord(UsersManagements existingManager, UnifiedCustomerDTO dto, ManagerAuthInfo authInfo, boolean useFrontendData) {
        // The frontend path overwrites six descriptive fields and keeps the stored managerId. The
        // login path overwrites managerId as well. Null inputs are written as empty strings
        // through getSafeString.
        if (useFrontendData) {
            // 使用前端提交的数据
            existingManager.setManagercompany(getSafeString(dto.getManagercompany()));
            existingManager.setManagerdepartment(getSafeString(dto.getManagerdepartment()));
            existingManager.setOrganization(getSafeString(dto.getOrganization()));
            existingManager.setRole(getSafeString(dto.getRole()));
            existingManager.setUserName(getSafeString(dto.getUserName()));
            existingManager.setAssistant(getSafeString(dto.getAssistant()));
        } else {
            // 使用登录信息
            existingManager.setManagerId(getSafeString(authInfo.getManagerId()));
            existingManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
            existingManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
            existingManager.setOrganization(getSafeString(authInfo.getOrganization()));
            existingManager.setRole(getSafeString(authInfo.getRole()));
            existingManager.setUserName(getSafeString(authInfo.getUserName()));
            existingManager.setAssistant(getSafeString(authInfo.getAssistant()));
        }

        // 确保managerId有值
        if (existingManager.getManagerId() == null || existingManager.getManagerId().isEmpty()) {
            // Applies to both paths. An empty managerId, including one turned into '' by
            // getSafeString on the login path, falls back to the raw authInfo managerId, which may
            // itself be null.
            existingManager.setManagerId(authInfo.getManagerId());
        }

        // 确保root有值
        if (existingManager.getRoot() == null || existingManager.getRoot().isEmpty()) {
            // Only fills root when it is missing; an existing root value is never changed here.
            existingManager.setRoot("2");
        }

        existingManager.setUpdated_at(LocalDateTime.now());

        // The affected-row count is only logged, so zero rows raises no error.
        int rows = supplyUsersManagementsMapper.updateUsersManagements(existingManager);
        System.out.println("✅ 更新负责人记录影响行数: " + rows);
    }

    /**
     * 创建新负责人记录（支持前端数据）
     */
    private void createNewManagerRecord(String userId, UnifiedCustomerDTO dto, ManagerAuthInfo authInfo, boolean useFrontendData) {
        // Builds a fresh row for userId. Its manager id is taken from authInfo even when the
        // descriptive fields come from the DTO.
        UsersManagements newManager = new UsersManagements();
        newManager.setUserId(userId);

        if (useFrontendData) {
            // 使用前端提交的数据
            newManager.setManagercompany(getSafeString(dto.getManagercompany()));
            newManager.setManagerdepartment(getSafeString(dto.getManagerdepartment()));
            newManager.setOrganization(getSafeString(dto.getOrganization()));
            newManager.setRole(getSafeString(dto.getRole()));
            newManager.setUserName(getSafeString(dto.getUserName()));
            newManager.setAssistant(getSafeString(dto.getAssistant()));
        } else {
            // 使用登录信息
            newManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
            newManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
            newManager.setOrganization(getSafeString(authInfo.getOrganization()));
            newManager.setRole(getSafeString(authInfo.getRole()));
            newManager.setUserName(getSafeString(authInfo.getUserName()));
            newManager.setAssistant(getSafeString(authInfo.getAssistant()));
        }

        // A null login managerId is stored as an empty string. Unlike the update path, no fallback
        // follows.
        newManager.setManagerId(getSafeString(authInfo.getManagerId()));

        // 设置默认值
        newManager.setRoot("2");
        newManager.setCreated_at(LocalDateTime.now());
        newManager.setUpdated_at(LocalDateTime.now());

        // The insert count is logged and not checked. Root is set to '2' for every new row,
        // whereas updates keep an existing root.
        int rows = supplyUsersManagementsMapper.insertUsersManagements(newManager);
        System.out.println("✅ 插入负责人记录影响行数: " + rows);
    }

    // ==================== 公海池客户更新 ====================

    public boolean updateWechatCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo, boolean handleManagerInfo) {
        // Phone-keyed update with no @Transactional or @DataSource annotation of its own, so it
        // runs under whatever data source and transaction the caller has set up. Unlike
        // updatePhoneBasedCustomer it does not catch exceptions. The manager step runs only when
        // the caller passes handleManagerInfo as true.
        validatePhoneNumber(dto.getPhoneNumber());

        System.out.println("[采购端] 开始更新微信用户（wechat数据源），手机号: " + dto.getPhoneNumber());
        System.out.println("处理负责人信息: " + handleManagerInfo);

        // Throws RuntimeException when the phone number has no user, before any type handling.
        UserProductCartDTO existingUser = validateAndGetUser(dto.getPhoneNumber());
        String userId = existingUser.getUserId();

        // 客户等级变化检查
        String originalLevel = existingUser.getLevel();
        String newLevel = dto.getLevel();

        System.out.println("📊 客户等级变化检查 - 原始: " + originalLevel + ", 新: " + newLevel);

        // 类型转换
        String normalizedType = normalizeCustomerType(dto.getType());
        // Null is the only type that takes the default 'seller'; every non-null value goes through
        // the switch.
        if (normalizedType != null) {
            // 将前端显示的类型值转换为数据库存储的英文值
            String dbStoredType;
            // normalizeCustomerType already returns lowercase 'both', 'buyer' or 'seller' for
            // every known input. So each known input ends as one of those three, whether through a
            // case label or through the default branch that keeps the value as it is.
            switch (normalizedType) {
                case "BOTH":
                case "供应端&BOTH":
                    dbStoredType = "both";
                    break;
                case "客户端":
                case "buyer":
                    dbStoredType = "buyer";
                    break;
                case "供应端":
                case "seller":
                    dbStoredType = "seller";
                    break;
                default:
                    // 如果已经是数据库格式，直接使用
                    dbStoredType = normalizedType;
                    break;
            }
            dto.setType(dbStoredType);
            System.out.println("🔄 类型转换结果: " + dto.getType() + " → " + dbStoredType);
        } else {
            System.out.println("⚠️ 客户类型为空，使用默认值");
            dto.setType("seller"); // 默认值
        }

        // Runs after the converted type is stored in the DTO, so a 'buyer' customer is rejected
        // before any database write.
        validatePurchasePermission(dto.getType());

        // Writes basic fields, then contact, then product. It throws rather than returning false
        // when no user row is updated.
        boolean success = updateWechatDataSource(dto, existingUser);

        // 只有在成功且需要处理负责人信息时才处理
        if (success && handleManagerInfo) {
            // Runs only after the data write. Its exceptions propagate from here, by which point
            // the user data has already been written.
            checkAndUpdateManagerInfo(originalLevel, newLevel, dto, userId, authInfo);
        }

        // Returns the write result; a zero-row update has already thrown inside
        // updateWechatDataSource.
        return success;
    }

    /**
     * 更新现有负责人记录（仅使用登录信息）
     */
    private void updateExistingManagerRecord(UsersManagements existingManager, ManagerAuthInfo authInfo) {
        // Overwrites every manager field from authInfo, storing nulls as empty strings. The
        // managerId fallback below then restores the raw authInfo value when this produced ''.
        existingManager.setManagerId(getSafeString(authInfo.getManagerId()));
        existingManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
        existingManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
        existingManager.setOrganization(getSafeString(authInfo.getOrganization()));
        existingManager.setRole(getSafeString(authInfo.getRole()));
        existingManager.setUserName(getSafeString(authInfo.getUserName()));
        existingManager.setAssistant(getSafeString(authInfo.getAssistant()));

        // 确保managerId有值
        if (existingManager.getManagerId() == null || existingManager.getManagerId().isEmpty()) {
            existingManager.setManagerId(authInfo.getManagerId());
        }

        // 确保root有值
        if (existingManager.getRoot() == null || existingManager.getRoot().isEmpty()) {
            existingManager.setRoot("2");
        }

        existingManager.setUpdated_at(LocalDateTime.now());

        int rows = supplyUsersManagementsMapper.updateUsersManagements(existingManager);
        System.out.println("✅ 更新负责人记录影响行数: " + rows);
    }

    /**
     * 创建新负责人记录（仅使用登录信息）
     */
    private void createNewManagerRecord(String userId, ManagerAuthInfo authInfo) {
        // The new row is built only from the login info, with root fixed to '2' and both
        // timestamps set to now.
        UsersManagements newManager = new UsersManagements();
        newManager.setUserId(userId);
        newManager.setManagerId(getSafeString(authInfo.getManagerId()));
        newManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
        newManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
        newManager.setOrganization(getSafeString(authInfo.getOrganization()));
        newManager.setRole(getSafeString(authInfo.getRole()));
        newManager.setRoot("2");
        newManager.setUserName(getSafeString(authInfo.getUserName()));
        newManager.setAssistant(getSafeString(authInfo.getAssistant()));
        newManager.setCreated_at(LocalDateTime.now());
        newManager.setUpdated_at(LocalDateTime.now());

        int rows = supplyUsersManagementsMapper.insertUsersManagements(newManager);
        System.out.println("✅ 插入负责人记录影响行数: " + rows);
    }

    /**
     * 更新默认数据源客户
     */
    public boolean updateDefaultCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
        // Enterprise-keyed update. Only the id, the type and the purchase permission are checked
        // here; the write itself is delegated to SupplyEnterpriseService.
        validateCompanyId(dto.getId());

        // Unlike the phone paths there is no null default. A null type stays null, and the
        // permission check below throws.
        String normalizedType = normalizeCustomerType(dto.getType());
        dto.setType(normalizedType);

        validatePurchasePermission(dto.getType());

        // 使用SupplyEnterpriseService处理默认客户更新
        return supplyEnterpriseService.updateDefaultCustomer(dto, authInfo);
    }

    /**
     * 根据手机号查询客户信息
     */
    public UnifiedCustomerDTO getCustomerByPhone(String phoneNumber, ManagerAuthInfo authInfo) {
        // Returns a DTO or throws: a missing customer, a type other than seller or both, and a
        // failed visibility check each raise a RuntimeException.
        validatePhoneNumber(phoneNumber);

        System.out.println("🔍 [采购端] 开始根据手机号查询客户: " + phoneNumber);

        // 使用SupplyPoolCustomerService查询用户信息
        UserProductCartDTO userInfo = supplyPoolCustomerService.getWechatCustomerByPhone(phoneNumber);

        if (userInfo == null) {
            throw new RuntimeException("未找到手机号对应的客户：" + phoneNumber);
        }

        // 验证客户类型
        if (!"seller".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
            // The stored type is compared exactly, without normalization, so a stored 'Seller' is
            // rejected.
            throw new RuntimeException("该客户不在采购员权限范围内，类型: " + userInfo.getType());
        }

        // 验证负责人权限
        if (!hasPermissionToViewCustomer(userInfo, authInfo)) {
            System.out.println("❌ 负责人权限不足，无法查看该客户");
            throw new RuntimeException("您没有权限查看该客户信息");
        }

        // Mapped with the pool-view converter and tagged 'wechat' as its data source.
        UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo);
        dto.setDataSource("wechat");
        return dto;
    }

    /**
     * 验证负责人是否有权限查看该客户（支持微信用户）
     * 专门用于微信用户权限验证
     */
    private boolean hasPermissionToViewCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // Pool visibility is checked first. Any customer that fails it, pool or not, falls through
        // to the manager match, so a visible pool customer needs no manager row matching the
        // caller.
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            System.out.println("✅ 公海池客户，无需负责人权限验证");
            return true;
        }
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    /**
     * 微信公海池
     * 验证负责人是否有权限查看该客户
     */
    public boolean hasPermissionToViewWechatCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 公海池客户直接允许访问
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            // Same rule as hasPermissionToViewCustomer, exposed publicly for callers outside this
            // class.
            System.out.println("✅ 公海池客户，无需负责人权限验证");
            return true;
        }

        // 非公海池客户需要验证负责人权限
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    /**
     * 判断是否为公海池客户
     * 公司公海池：无负责人
     * 部门公海池：同部门负责人可看
     * 组织公海池：同组织负责人可看
     */
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 定义公海池等级
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools",      // 公司公海池
                "organization-sea-pools", // 组织公海池
                "department-sea-pools",   // 部门公海池
                "公海池"                  // 兼容旧数据
        );

        // Levels outside the four pool values, including null, are not pool customers; the caller
        // then decides through the manager match.
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());

        // 🔍 调试日志
        System.out.println("🔍 SupplyCustomerService - 客户等级检查: " +
                userInfo.getLevel() + " → 是否公海池等级: " + isPublicSeaLevel);

        if (!isPublicSeaLevel) {
            return false;
        }

        // 根据公海池类型进行不同处理
        String level = userInfo.getLevel();

        // 公司公海池：检查是否有关联的负责人信息
        if ("company-sea-pools".equals(level) || "公海池".equals(level)) {
            // 公司公海池：如果客户有负责人信息，则不允许查看
            boolean result = !hasManagerAuthInfo(userInfo.getUserId());
            // A company pool customer, including the '公海池' level, is visible only while the user
            // has no manager row with any non-blank field. hasManagerAuthInfo returns false on a
            // lookup error, which makes this result true.
            System.out.println("🏢 公司公海池检查结果: " + result);
            return result;
        }

        // 组织公海池：检查负责人是否属于同一组织
        if ("organization-sea-pools".equals(level)) {
            // 检查是否有负责人信息
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            // An organization pool customer with no manager info is not a pool match here, so the
            // caller falls back to the manager match.
            if (!hasManager) {
                System.out.println("🏢 组织公海池：无负责人信息，不允许查看");
                return false; // 没有负责人，不允许查看
            }

            // 检查负责人是否属于同一组织
            boolean sameOrganization = hasSameOrganization(userInfo.getUserId(), authInfo);
            System.out.println("🏢 组织公海池检查结果 - 有负责人: " + hasManager + ", 组织匹配: " + sameOrganization + " → 结果: " + sameOrganization);
            // Example: stored organization 'East' and caller organization 'East' give true. A
            // caller organization of null or 'West' gives false.
            return sameOrganization;
        }

        // 部门公海池：检查负责人是否属于同一部门
        if ("department-sea-pools".equals(level)) {
            // 检查是否有负责人信息
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            // A department pool customer follows the same rule as the organization pool, but
            // compares managerdepartment.
            if (!hasManager) {
                System.out.println("🏢 部门公海池：无负责人信息，不允许查看");
                return false; // 没有负责人，不允许查看
            }

            // 检查负责人是否属于同一部门
            boolean sameDepartment = hasSameDepartment(userInfo.getUserId(), authInfo);
            System.out.println("🏢 部门公海池检查结果 - 有负责人: " + hasManager + ", 部门匹配: " + sameDepartment + " → 结果: " + sameDepartment);
            // Example: stored department 'Sales' and caller department 'Sales' give true. A blank
            // stored department gives false whatever the caller has.
            return sameDepartment;
        }

        // Reached only by a level in the set that has no branch above; every current member of the
        // set has one.
        return false;
    }

    /**
     * 检查客户是否有关联的负责人认证信息
     */
    private boolean hasManagerAuthInfo(String userId) {
        try {
            // A missing row means no manager. An existing row counts only when one of seven
            // fields, managerId included, has non-whitespace text.
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }

            // 检查是否有有效的负责人信息（任意一个字段非空即可）
            boolean hasAuthInfo = StringUtils.hasText(userManager.getManagerId()) ||
                    StringUtils.hasText(userManager.getManagercompany()) ||
                    StringUtils.hasText(userManager.getManagerdepartment()) ||
                    StringUtils.hasText(userManager.getOrganization()) ||
                    StringUtils.hasText(userManager.getRole()) ||
                    StringUtils.hasText(userManager.getUserName()) ||
                    StringUtils.hasText(userManager.getAssistant());

            System.out.println("📋 负责人认证信息检查结果: " + (hasAuthInfo ? "有认证信息" : "无认证信息"));
            return hasAuthInfo;

        } catch (Exception e) {
            System.err.println("❌ 检查负责人认证信息失败: " + e.getMessage());
            // Any lookup exception is logged and treated as 'no manager info'.
            return false;
        }
    }

    /**
     * 检查客户负责人是否属于同一组织
     */
    private boolean hasSameOrganization(String userId, ManagerAuthInfo authInfo) {
        try {
            // Uses exact, case-sensitive equality. The stored organization must be non-blank, and
            // a null caller organization never matches because equals(null) is false.
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }

            // 检查组织是否匹配
            boolean sameOrganization = StringUtils.hasText(userManager.getOrganization()) &&
                    userManager.getOrganization().equals(authInfo.getOrganization());

            System.out.println("🏢 组织匹配检查: " + userManager.getOrganization() +
                    " vs " + authInfo.getOrganization() + " → " + sameOrganization);
            return sameOrganization;

        } catch (Exception e) {
            System.err.println("❌ 检查组织信息失败: " + e.getMessage());
            // A lookup error counts as no match.
            return false;
        }
    }

    /**
     * 检查客户负责人是否属于同一部门
     */
    private boolean hasSameDepartment(String userId, ManagerAuthInfo authInfo) {
        try {
            // Same shape as hasSameOrganization, applied to managerdepartment: the stored
            // department must be non-blank and exactly equal to the caller's.
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }

            // 检查部门是否匹配
            boolean sameDepartment = StringUtils.hasText(userManager.getManagerdepartment()) &&
                    userManager.getManagerdepartment().equals(authInfo.getManagerdepartment());

            System.out.println("🏢 部门匹配检查: " + userManager.getManagerdepartment() +
                    " vs " + authInfo.getManagerdepartment() + " → " + sameDepartment);
            return sameDepartment;

        } catch (Exception e) {
            System.err.println("❌ 检查部门信息失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 验证用户负责人权限（微信用户专用）
     * 专门用于验证微信客户的负责人权限
     */
    private boolean hasUserManagerPermission(String userId, ManagerAuthInfo authInfo) {
        try {
            System.out.println("🔐 检查用户负责人权限，用户ID: " + userId);

            // 查询用户的负责人信息
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserIdAndAuthInfo(userId, authInfo);

            // The mapper decides the match from userId and the whole authInfo; this method only
            // tests whether it returned a row.
            if (userManager == null) {
                // 公海池规则已由调用方的 isPublicSeaCustomer 判断，无匹配负责人即拒绝访问
                System.out.println("❌ 非公海池客户且无匹配负责人，拒绝访问");
                return false;
            }

            System.out.println("✅ 找到匹配的负责人记录，允许查看");
            System.out.println("📝 负责人信息: 公司=" + userManager.getManagercompany() +
                    ", 部门=" + userManager.getManagerdepartment() +
                    ", 组织=" + userManager.getOrganization() +
                    ", 负责人=" + userManager.getUserName());

            return true;

        } catch (Exception e) {
            System.err.println("❌ 检查用户负责人权限失败: " + e.getMessage());
            // An exception in the lookup denies access.
            return false;
        }
    }

    /**
     * 检查企业客户的负责人权限
     */
    private boolean hasManagerPermission(EnterpriseInfoDTO enterpriseInfo, ManagerAuthInfo authInfo) {
        // 企业客户使用严格权限验证
        if (enterpriseInfo.getManagers() == null) {
            // Enterprise customers with no managers part are visible to every caller. Otherwise
            // each manager field set in authInfo must match.
            System.out.println("✅ 企业客户无负责人信息，允许查看");
            return true; // 没有负责人信息，允许查看
        }

        return isManagerMatch(enterpriseInfo.getManagers(), authInfo);
    }

    /**
     * Each authInfo field acts as a wildcard when absent. Company, department and user name are
     * wildcards only when null, while organization and role are also wildcards when empty or
     * blank. Example: authInfo with company 'A', role '' and the rest null matches any manager in
     * company 'A'.
     */
    private boolean isManagerMatch(Managers manager, ManagerAuthInfo authInfo) {
        boolean match = (authInfo.getManagercompany() == null ||
                authInfo.getManagercompany().equals(manager.getManagercompany())) &&
                (authInfo.getManagerdepartment() == null ||
                        authInfo.getManagerdepartment().equals(manager.getManagerdepartment())) &&
                (!StringUtils.hasText(authInfo.getOrganization()) ||
                        authInfo.getOrganization().equals(manager.getOrganization())) &&
                (!StringUtils.hasText(authInfo.getRole()) ||
                        authInfo.getRole().equals(manager.getRole())) &&
                (authInfo.getUserName() == null ||
                        authInfo.getUserName().equals(manager.getUserName()));

        System.out.println("🔐 负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    /**
     * 检查用户负责人是否匹配
     */
    private boolean isManagerMatch(UsersManagements userManager, ManagerAuthInfo authInfo) {
        // Same field-by-field comparison, but every field is a wildcard only when null. So an
        // empty authInfo role must equal the stored role exactly.
        boolean match = (authInfo.getManagercompany() == null ||
                authInfo.getManagercompany().equals(userManager.getManagercompany())) &&
                (authInfo.getManagerdepartment() == null ||
                        authInfo.getManagerdepartment().equals(userManager.getManagerdepartment())) &&
                (authInfo.getOrganization() == null ||
                        authInfo.getOrganization().equals(userManager.getOrganization())) &&
                (authInfo.getRole() == null ||
                        authInfo.getRole().equals(userManager.getRole())) &&
                (authInfo.getUserName() == null ||
                        authInfo.getUserName().equals(userManager.getUserName()));

        System.out.println("🔐 用户负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    /**
     * 根据ID查询客户信息
     */
    public UnifiedCustomerDTO getCustomerById(String id, ManagerAuthInfo authInfo) {
        // Returns null rather than throwing when the enterprise is missing or the caller lacks
        // permission. No type check is applied on this path.
        System.out.println("🔍 [采购端-Service] 根据ID查询客户: " + id);

        EnterpriseInfoDTO enterpriseInfo = supplyEnterpriseService.getEnterpriseInfoById(id);
        if (enterpriseInfo == null) {
            System.out.println("❌ [采购端-Service] 未找到企业信息，ID: " + id);
            return null;
        }

        if (!hasManagerPermission(enterpriseInfo, authInfo)) {
            System.out.println("❌ 负责人权限不足，无法查看该客户");
            return null;
        }

        return convertToUnifiedDTO(enterpriseInfo);
    }

    // ==================== 精确字段更新方法 ====================

    private void updateContactInfoPrecise(UnifiedCustomerDTO dto, String userId) {
        // Three-way precedence. A non-blank targetContactId updates that one contact; otherwise a
        // non-empty contacts list updates from its first entry; otherwise the flat DTO contact
        // fields are used.
        if (dto.getTargetContactId() != null && !dto.getTargetContactId().trim().isEmpty()) {
            updateSpecificContact(dto, userId);
        } else if (dto.getContacts() != null && !dto.getContacts().isEmpty()) {
            updateFirstContact(dto, userId);
        } else {
            updateContactFromSingleFields(dto, userId);
        }
    }

    private void updateProductInfoPrecise(UnifiedCustomerDTO dto, String userId) {
        // Products are touched only for 'seller' and 'both'; any other type returns without a
        // product write.
        if (!"seller".equals(dto.getType()) && !"both".equals(dto.getType())) {
            return;
        }

        // Same precedence as for contacts: the targeted item id first, then the first list item,
        // then the flat fields.
        if (dto.getTargetProductItemId() != null && !dto.getTargetProductItemId().trim().isEmpty()) {
            updateSpecificProductItem(dto, userId);
        } else if (dto.getProductItems() != null && !dto.getProductItems().isEmpty()) {
            updateFirstProductItem(dto, userId);
        } else {
            updateProductItemFromSingleFields(dto, userId);
        }
    }

    // ==================== 辅助方法 ====================

    private void updateUserBasicInfo(UnifiedCustomerDTO dto, UserProductCartDTO existingUser) {
        // Builds a partial row. Nickname, company, region, level, demand and spec keep the stored
        // value when the DTO value is blank, while phone and type are always taken from the DTO.
        UserProductCartDTO updateUser = new UserProductCartDTO();
        updateUser.setUserId(existingUser.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        updateUser.setNickName(getUpdateValue(dto.getNickName(), existingUser.getNickName()));
        updateUser.setType(dto.getType());
        updateUser.setCompany(getUpdateValue(dto.getCompany(), existingUser.getCompany()));
        updateUser.setRegion(getUpdateValue(dto.getRegion(), existingUser.getRegion()));
        updateUser.setLevel(getUpdateValue(dto.getLevel(), existingUser.getLevel()));
        updateUser.setDemand(getUpdateValue(dto.getDemand(), existingUser.getDemand()));
        updateUser.setSpec(getUpdateValue(dto.getSpec(), existingUser.getSpec()));
        updateUser.setUpdated_at(LocalDateTime.now());

        // Zero affected rows is treated as failure and thrown, which stops the contact, product
        // and manager steps.
        int rows = supplyUsersMapper.updateByPhone(updateUser);
        System.out.println("更新用户基本信息影响行数: " + rows);

        if (rows == 0) {
            throw new RuntimeException("用户基本信息更新失败");
        }
    }

    private void updateSpecificContact(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 [采购端] 精确更新特定联系人，contactId: " + dto.getTargetContactId());

        // A targeted update needs both the contact id and updateContactData. Without the data the
        // method returns and leaves the contact as it is.
        UnifiedCustomerDTO.ContactInfo contactData = dto.getUpdateContactData();
        if (contactData == null) {
            System.out.println("未提供联系人更新数据，跳过联系人更新");
            return;
        }

        // Scoped by both userId and contact id, so an id that belongs to another user updates
        // nothing. That zero-row case is only logged.
        int contactsRows = supplyUsersMapper.updateSpecificContact(
                userId, dto.getTargetContactId(),
                contactData.getWechat(), contactData.getAccount(), contactData.getAccountNumber(),
                contactData.getBank(), contactData.getAddress()
        );

        System.out.println("更新特定联系人影响行数: " + contactsRows);
        if (contactsRows == 0) {
            System.out.println("⚠️ 特定联系人更新失败，可能ID不存在");
        }
    }

    private void updateFirstContact(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 [采购端] 更新第一个联系人（向后兼容）");
        // Only the first list entry is written; later entries are ignored by this update.
        UnifiedCustomerDTO.ContactInfo contact = dto.getContacts().get(0);
        int contactsRows = supplyUsersMapper.updateContactsByUserId(
                userId,
                contact.getWechat(),
                contact.getAccount(),
                contact.getAccountNumber(),
                contact.getBank(),
                contact.getAddress()
        );
        System.out.println("更新第一个联系人影响行数: " + contactsRows);
    }

    private void updateContactFromSingleFields(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 [采购端] 从单个字段更新联系人（向后兼容）");

        // Flat fields are passed as they are, so null DTO values reach the mapper unchanged.
        int contactsRows = supplyUsersMapper.updateContactsByUserId(
                userId, dto.getWechat(), dto.getAccount(), dto.getAccountNumber(),
                dto.getBank(), dto.getAddress()
        );

        System.out.println("更新联系人信息影响行数: " + contactsRows);
    }

    private void updateSpecificProductItem(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📦 [采购端] 精确更新特定产品项，targetProductItemId: " + dto.getTargetProductItemId());

        // The targeted product id is also the product key passed to the mapper. Without
        // updateProductItemData nothing is written.
        UnifiedCustomerDTO.ProductItem productItemData = dto.getUpdateProductItemData();
        if (productItemData == null) {
            System.out.println("❌ 未提供产品项更新数据，跳过产品项更新");
            return;
        }

        // 使用targetProductItemId作为产品ID
        String productId = dto.getTargetProductItemId();

        if (productId == null || productId.trim().isEmpty()) {
            System.out.println("❌ targetProductItemId为空，无法更新");
            return;
        }

        // 更新特定产品
        int productRows = supplyUsersMapper.updateSpecificProduct(
                userId,
                productId,
                productItemData.getProductName(),
                productItemData.getVariety(),
                productItemData.getSpecification(),
                productItemData.getQuantity(),
                productItemData.getGrossWeight(),
                productItemData.getYolk()
        );

        System.out.println("✅ 更新特定产品项影响行数: " + productRows);

        if (productRows == 0) {
            System.out.println("⚠️ 特定产品项更新失败，可能ID不存在");
        }
    }

    private void updateFirstProductItem(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📦 [采购端] 更新第一个产品项（向后兼容）");
        UnifiedCustomerDTO.ProductItem productItem = dto.getProductItems().get(0);
        // With no targeted id, the user's first seller product is rewritten from the first list
        // item. A user with no products gets the fallback id from getExistingProductId.
        String productId = getExistingProductId(userId);

        int productRows = supplyUsersMapper.updateSpecificProduct(
                userId,
                productId,
                productItem.getProductName(),
                productItem.getVariety(),
                productItem.getSpecification(),
                productItem.getQuantity(),
                productItem.getGrossWeight(),
                productItem.getYolk()
        );
        System.out.println("更新产品信息影响行数: " + productRows);
    }

    private void updateProductItemFromSingleFields(UnifiedCustomerDTO dto, String userId) {
        // Skipped unless a product name is given, so a submission without product fields leaves
        // the products alone.
        if (!StringUtils.hasText(dto.getProductName())) {
            return;
        }

        System.out.println("📦 [采购端] 从单个字段更新产品信息");
        String productId = getExistingProductId(userId);

        int productRows = supplyUsersMapper.updateSpecificProduct(
                userId,
                productId,
                dto.getProductName(),
                dto.getVariety(),
                dto.getSpecification(),
                dto.getQuantity(),
                dto.getGrossWeight(),
                dto.getYolk()
        );

        System.out.println("更新产品信息影响行数: " + productRows);

        // Only logged; no insert is attempted here.
        if (productRows == 0) {
            System.out.println("⚠️ 产品信息更新影响0行，可能需要插入新记录");
        }
    }

    /**
     * Rejects null, empty and whitespace-only phone numbers with IllegalArgumentException.
     */
    private void validatePhoneNumber(String phoneNumber) {
        if (!StringUtils.hasText(phoneNumber)) {
            throw new IllegalArgumentException("手机号不能为空");
        }
    }

    /**
     * Rejects a null, empty or whitespace-only company id the same way.
     */
    private void validateCompanyId(String companyId) {
        if (!StringUtils.hasText(companyId)) {
            throw new IllegalArgumentException("公司ID不能为空");
        }
    }

    /**
     * 权限校验：采购员只能操作BOTH和供应端类型客户
     * 采购端只接受seller和both
     */
    private void validatePurchasePermission(String type) {
        // The type is normalized again before the comparison, so 'Both' or '供应端' pass even when
        // the caller did not normalize. 'buyer', '客户端' and null fail.
        System.out.println("🔐 ====== [采购端] 开始权限校验 ======");

        // 确保类型被正确标准化（处理大小写差异）
        String normalizedType = normalizeCustomerType(type);
        System.out.println("🔐 原始类型: " + type);
        System.out.println("🔐 规范化后类型: " + normalizedType);
        System.out.println("🔐 类型比较 - seller: " + "seller".equals(normalizedType));
        System.out.println("🔐 类型比较 - both: " + "both".equals(normalizedType));
        System.out.println("🔐 类型类名: " + (type != null ? type.getClass().getName() : "null"));

        if (!("seller".equals(normalizedType) || "both".equals(normalizedType))) {
            System.out.println("❌ 权限校验失败：采购员只能更新为seller或both类型，当前类型: " + type + " -> " + normalizedType);
            System.out.println("❌ 类型长度: " + (type != null ? type.length() : "null"));
            System.out.println("❌ 类型字符: " + (type != null ? Arrays.toString(type.toCharArray()) : "null"));

            // Thrown as IllegalArgumentException. updatePhoneBasedCustomer wraps it; the other
            // callers let it propagate.
            throw new IllegalArgumentException("采购员权限只能操作供应端类型客户和BOTH类型客户");
        }

        System.out.println("✅ 权限校验通过");
        System.out.println("🔐 ====== 权限校验结束 ======");
    }

    /**
     * 规范化客户类型显示（支持大小写）
     */
    private String normalizeCustomerType(String type) {
        // Null stays null, so each caller chooses its own default.
        if (type == null) {
            return null;
        }

        // 转换为小写进行比较，兼容各种大小写
        String lowerType = type.toLowerCase();
        // Matching uses the lowercased value. Only the six listed spellings are mapped, and
        // anything else is returned in its original case.
        switch (lowerType) {
            case "both":
                return "both";
            case "seller":
                return "seller";
            case "buyer":
                return "buyer";
            case "供应端":
                return "seller";
            case "客户端":
                return "buyer";
            case "供应端&both":
                return "both";
            default:
                return type; // 返回原值
        }
    }

    /**
     * Throws RuntimeException rather than returning null, so callers use the result without a null
     * check.
     */
    private UserProductCartDTO validateAndGetUser(String phoneNumber) {
        UserProductCartDTO user = supplyUsersMapper.selectByPhone(phoneNumber);
        if (user == null) {
            throw new RuntimeException("未找到手机号对应的客户：" + phoneNumber);
        }
        System.out.println("找到现有客户，用户ID: " + user.getUserId());
        return user;
    }

    /**
     * Example: a new value of ' ' with original 'Acme' gives 'Acme', and a new value of 'B' gives
     * 'B'. When both are blank the original is returned, which may be null.
     */
    private String getUpdateValue(String newValue, String originalValue) {
        return StringUtils.hasText(newValue) ? newValue : originalValue;
    }

    private String getExistingProductId(String userId) {
        // Uses the first product the mapper returns. For a user with none, the literal fallback id
        // is passed on to the product update.
        List<UserProductCartDTO.ProductInfo> existingProducts = supplyUsersMapper.getSellerProducts(userId);
        return (existingProducts != null && !existingProducts.isEmpty())
                ? existingProducts.get(0).getProductId()
                : "default_product_id";
    }

    /**
     * Same basic-field merge as updateUserBasicInfo, followed by the contact and product
     * strategies; updateWechatCustomer uses it.
     */
    private boolean updateWechatDataSource(UnifiedCustomerDTO dto, UserProductCartDTO existingUser) {
        UserProductCartDTO updateUser = new UserProductCartDTO();
        updateUser.setUserId(existingUser.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        updateUser.setNickName(getUpdateValue(dto.getNickName(), existingUser.getNickName()));
        updateUser.setType(dto.getType());
        updateUser.setCompany(getUpdateValue(dto.getCompany(), existingUser.getCompany()));
        updateUser.setRegion(getUpdateValue(dto.getRegion(), existingUser.getRegion()));
        updateUser.setLevel(getUpdateValue(dto.getLevel(), existingUser.getLevel()));
        updateUser.setDemand(getUpdateValue(dto.getDemand(), existingUser.getDemand()));
        updateUser.setSpec(getUpdateValue(dto.getSpec(), existingUser.getSpec()));
        updateUser.setUpdated_at(LocalDateTime.now());

        int rows = supplyUsersMapper.updateByPhone(updateUser);
        System.out.println("更新用户基本信息影响行数: " + rows);

        if (rows == 0) {
            throw new RuntimeException("用户基本信息更新失败");
        }

        // Contact and product writes run only after the basic row was updated, and their zero-row
        // results are not checked.
        updateContactInfoPrecise(dto, existingUser.getUserId());
        updateProductInfoPrecise(dto, existingUser.getUserId());

        return rows > 0;
    }

    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo) {
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // The user id becomes the DTO id. Company, region, demand and spec are null-safe, nickname
        // and type are copied as they are, and a null level shows as '公海池'.
        dto.setId(userInfo.getUserId());
        dto.setPhoneNumber(userInfo.getPhoneNumber());
        dto.setNickName(userInfo.getNickName());
        dto.setType(userInfo.getType());
        dto.setCompany(getSafeString(userInfo.getCompany()));
        dto.setRegion(getSafeString(userInfo.getRegion()));
        dto.setLevel(getSafeString(userInfo.getLevel(), "公海池"));
        dto.setDemand(getSafeString(userInfo.getDemand()));
        dto.setSpec(getSafeString(userInfo.getSpec()));
        dto.setCreated_at(userInfo.getCreated_at());
        dto.setUpdated_at(userInfo.getUpdated_at());

        // Contacts and products are copied in full into the lists. The first entry of each also
        // fills the flat DTO fields, which are copied without null-safety.
        if (userInfo.getUsersContacts() != null && !userInfo.getUsersContacts().isEmpty()) {
            List<UnifiedCustomerDTO.ContactInfo> contacts = new ArrayList<>();

            for (UserProductCartDTO.UsersContacts userContact : userInfo.getUsersContacts()) {
                UnifiedCustomerDTO.ContactInfo contact = new UnifiedCustomerDTO.ContactInfo();
                contact.setContactId(getSafeString(userContact.getContactId()));
                contact.setWechat(getSafeString(userContact.getWechat()));
                contact.setAccount(getSafeString(userContact.getAccount()));
                contact.setAccountNumber(getSafeString(userContact.getAccountNumber()));
                contact.setBank(getSafeString(userContact.getBank()));
                contact.setAddress(getSafeString(userContact.getAddress()));
                contacts.add(contact);
            }

            dto.setContacts(contacts);

            UserProductCartDTO.UsersContacts firstContact = userInfo.getUsersContacts().get(0);
            dto.setWechat(firstContact.getWechat());
            dto.setAccount(firstContact.getAccount());
            dto.setAccountNumber(firstContact.getAccountNumber());
            dto.setBank(firstContact.getBank());
            dto.setAddress(firstContact.getAddress());
        }

        if (userInfo.getProducts() != null && !userInfo.getProducts().isEmpty()) {
            List<UnifiedCustomerDTO.ProductItem> productItems = new ArrayList<>();

            for (UserProductCartDTO.ProductInfo userProduct : userInfo.getProducts()) {
                UnifiedCustomerDTO.ProductItem productItem = new UnifiedCustomerDTO.ProductItem();
                productItem.setProductId(getSafeString(userProduct.getProductId()));
                productItem.setProductName(getSafeString(userProduct.getProductName()));
                productItem.setVariety(getSafeString(userProduct.getVariety()));
                productItem.setSpecification(getSafeString(userProduct.getSpecification()));
                // A null quantity becomes 0; otherwise its intValue() is stored.
                productItem.setQuantity(userProduct.getQuantity() != null ? userProduct.getQuantity().intValue() : 0);
                // A null gross weight becomes BigDecimal.ZERO, so list items never carry a null
                // weight.
                productItem.setGrossWeight(userProduct.getGrossWeight() != null ? userProduct.getGrossWeight() : BigDecimal.ZERO);
                productItem.setYolk(getSafeString(userProduct.getYolk()));
                productItems.add(productItem);
            }

            dto.setProductItems(productItems);

            UserProductCartDTO.ProductInfo firstProduct = userInfo.getProducts().get(0);
            dto.setProductName(firstProduct.getProductName());
            dto.setVariety(firstProduct.getVariety());
            dto.setSpecification(firstProduct.getSpecification());
            dto.setQuantity(firstProduct.getQuantity());
            dto.setGrossWeight(firstProduct.getGrossWeight());
            dto.setYolk(firstProduct.getYolk());
        } else {
            // With no products, the flat product fields get empty strings, zero quantity and
            // weight, and an empty customDetails array. With no contacts, the flat contact fields
            // are simply left unset.
            setDefaultProductValues(dto);
        }

        return dto;
    }

    /**
     * Each of the three sections is copied only when present, so a missing enterprise, contacts or
     * managers part leaves those DTO fields unset. Present text values are made null-safe.
     */
    private UnifiedCustomerDTO convertToUnifiedDTO(EnterpriseInfoDTO enterpriseInfo) {
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        if (enterpriseInfo.getEnterprise() != null) {
            dto.setId(enterpriseInfo.getEnterprise().getId());
            dto.setCompany(getSafeString(enterpriseInfo.getEnterprise().getCompany()));
            dto.setRegion(getSafeString(enterpriseInfo.getEnterprise().getRegion()));
            dto.setLevel(getSafeString(enterpriseInfo.getEnterprise().getLevel()));
            dto.setType(getSafeString(enterpriseInfo.getEnterprise().getType()));
            dto.setDemand(getSafeString(enterpriseInfo.getEnterprise().getDemand()));
            dto.setSpec(getSafeString(enterpriseInfo.getEnterprise().getSpec()));
        }

        if (enterpriseInfo.getContacts() != null) {
            dto.setNickName(getSafeString(enterpriseInfo.getContacts().getNickName()));
            dto.setPhoneNumber(getSafeString(enterpriseInfo.getContacts().getPhoneNumber()));
            dto.setWechat(getSafeString(enterpriseInfo.getContacts().getWechat()));
            dto.setAccount(getSafeString(enterpriseInfo.getContacts().getAccount()));
            dto.setAccountNumber(getSafeString(enterpriseInfo.getContacts().getAccountNumber()));
            dto.setBank(getSafeString(enterpriseInfo.getContacts().getBank()));
            dto.setAddress(getSafeString(enterpriseInfo.getContacts().getAddress()));
            dto.setCreated_at(enterpriseInfo.getContacts().getCreated_at());
            dto.setUpdated_at(enterpriseInfo.getContacts().getUpdated_at());
        }

        if (enterpriseInfo.getManagers() != null) {
            dto.setManagerId(getSafeString(enterpriseInfo.getManagers().getManagerId()));
            dto.setManagercompany(getSafeString(enterpriseInfo.getManagers().getManagercompany()));
            dto.setManagerdepartment(getSafeString(enterpriseInfo.getManagers().getManagerdepartment()));
            dto.setOrganization(getSafeString(enterpriseInfo.getManagers().getOrganization()));
            dto.setRole(getSafeString(enterpriseInfo.getManagers().getRole()));
            dto.setUserName(getSafeString(enterpriseInfo.getManagers().getUserName()));
            dto.setAssistant(getSafeString(enterpriseInfo.getManagers().getAssistant()));
        }

        return dto;
    }

    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
        dto.setCustomDetails(new Object[0]);
    }

    /**
     * Maps null to an empty string; any other value, including blank text, is returned as it is.
     */
    private String getSafeString(String value) {
        return value != null ? value : "";
    }

    /**
     * Like the one-argument form but with a caller-chosen default; the pool converter uses it to
     * show a null level as '公海池'.
     */
    private String getSafeString(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * 根据用户ID查询wechat数据源客户信息
     */
    public UnifiedCustomerDTO getWechatCustomerById(String userId, ManagerAuthInfo authInfo) {
        // Same checks as getCustomerByPhone, keyed by user id. Every failure, including exceptions
        // from the lookup, yields null instead of an exception.
        try {
            System.out.println("🔍 [采购端] 开始根据用户ID查询wechat客户: " + userId);

            // 使用SupplyPoolCustomerService查询用户信息
            UserProductCartDTO userInfo = supplyPoolCustomerService.getPublicSeaCustomerInfo(userId);

            if (userInfo == null) {
                System.out.println("❌ 未找到用户ID对应的客户：" + userId);
                return null;
            }

            // 验证客户类型
            if (!"seller".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
                System.out.println("❌ 该客户不在采购员权限范围内，类型: " + userInfo.getType());
                return null;
            }

            // 验证负责人权限
            if (!hasPermissionToViewCustomer(userInfo, authInfo)) {
                System.out.println("❌ 负责人权限不足，无法查看该客户");
                return null;
            }

            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo);
            dto.setDataSource("wechat");
            return dto;

        } catch (Exception e) {
            System.err.println("❌ 查询wechat客户信息失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检查默认数据源客户是否存在
     */
    public boolean checkDefaultCustomerExists(String customerId) {
        try {
            System.out.println("🔍 检查默认数据源客户是否存在，客户ID: " + customerId);

            // Blank ids short-circuit to false without a query.
            if (customerId == null || customerId.trim().isEmpty()) {
                System.out.println("❌ 客户ID为空，无法检查");
                return false;
            }

            // 使用SupplyEnterpriseMapper查询客户信息
            EnterpriseInfoDTO enterpriseInfo = supplyEnterpriseMapper.selectEnterpriseInfoById(customerId);

            // Existence requires the enterprise part itself; info holding only contacts or
            // managers counts as missing.
            boolean exists = enterpriseInfo != null && enterpriseInfo.getEnterprise() != null;
            System.out.println("📊 默认数据源客户检查结果: " + (exists ? "✅ 存在" : "❌ 不存在"));

            if (exists) {
                System.out.println("📝 客户信息: 公司=" + enterpriseInfo.getEnterprise().getCompany() +
                        ", 区域=" + enterpriseInfo.getEnterprise().getRegion());
            }

            return exists;

        } catch (Exception e) {
            System.err.println("❌ 检查默认数据源客户存在性失败: " + e.getMessage());
            e.printStackTrace();
            // Query errors are logged and reported as not existing.
            return false;
        }
    }
}
