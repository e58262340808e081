/*
 * Reads and updates customer records for sales staff from two places: user rows looked up by phone
 * number or user id, with their contacts, cart items and manager row, and enterprise records
 * looked up by id. The phone-based update paths run one sequence. They validate the phone, load
 * the stored user and normalise the type, then reject anything other than buyer or both. Next they
 * write the user row, with blank fields keeping stored values, and update one contact and one cart
 * item. Finally, optionally, they create or update the manager row when the level leaves a
 * sea-pool level or manager fields arrive for a non-sea-pool level. The read paths return null or
 * throw when a customer is missing or not visible, and decide visibility through sea-pool level
 * rules and manager-field matching backed by UsersManagementsMapper. The class keeps no mutable
 * state beyond its injected mappers and services.
 */
package com.example.web.service;

import com.example.web.annotation.DataSource;
import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.Managers;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.ContactsMapper;
import com.example.web.mapper.EnterpriseMapper;
import com.example.web.mapper.UsersManagementsMapper;
import com.example.web.mapper.UsersMapper;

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

@Service
@RequiredArgsConstructor
public class CustomerService {

    @Autowired
    private ContactsMapper contactsMapper;
    
    @Autowired
    private UsersMapper usersMapper;
    
    @Autowired
    private EnterpriseMapper enterpriseMapper;

    @Autowired
    private UsersManagementsMapper usersManagementsMapper;

    @Autowired
    private EnterpriseService enterpriseService;

    @Autowired
    private PoolCustomerService poolCustomerService;
    
    // 带权限验证的更新方法
    @DataSource("wechat") // 先切换到 wechat，事务连接取自 wechat 数据源
    @Transactional(rollbackFor = Exception.class)
    public boolean updatePhoneBasedCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
        // Runs outside the try block, so a null, empty or whitespace-only phone number surfaces as
        // the IllegalArgumentException itself, before any query runs, instead of being wrapped by
        // the catch below.
        validatePhoneNumber(dto.getPhoneNumber());
        
        System.out.println("🚀 开始精确更新公海池客户信息，手机号: " + dto.getPhoneNumber());
        
        try {
            // 1. 验证客户存在并获取原始数据（用于判断等级变化）
            UserProductCartDTO existingUser = validateAndGetUser(dto.getPhoneNumber());
            // The user id from this lookup, not anything in the DTO, keys the later contact, cart
            // and manager writes; originalLevel is captured now because step 4 overwrites the
            // stored level before step 7 compares the old and new values.
            String userId = existingUser.getUserId();
            String originalLevel = existingUser.getLevel();
            String newLevel = dto.getLevel();
            
            System.out.println("📊 客户等级变化检查 - 原始: " + originalLevel + ", 新: " + newLevel);
            
            // 2. 处理类型转换并记录日志
            System.out.println("🔄 开始类型转换，原始类型: " + dto.getType());
            String originalType = dto.getType();
            // The DTO is changed in place with the normalised type, so the user-row write, the
            // cart guard and the manager step all see the converted value; for example "Buyer"
            // becomes "buyer" here and then passes validateSalesPermission.
            String convertedType = convertCustomerType(originalType);
            dto.setType(convertedType);
            System.out.println("🔄 类型转换完成: " + originalType + " → " + convertedType);
            
            // 3. 验证销售权限
            System.out.println("🔐 开始权限校验，当前类型: " + dto.getType());
            // convertCustomerType maps seller labels to "seller" and returns unknown labels
            // unchanged, so this check is what actually refuses them: anything other than exactly
            // "buyer" or "both" throws here, is wrapped by the catch, and nothing has been written
            // yet.
            validateSalesPermission(dto.getType());
            
            // 4. 更新用户基本信息
            updateUserBasicInfo(dto, existingUser);
            
            // 5. 精确更新联系人信息
            updateContactInfoPrecise(dto, userId);
            
            // 6. 精确更新购物车信息
            updateCartItemInfoPrecise(dto, userId);
            
            // 7. 检查并处理负责人信息
            checkAndUpdateManagerInfo(originalLevel, newLevel, dto, userId, authInfo);
            
            System.out.println("✅ 公海池客户信息精确更新成功");
            return true;
            
        } catch (Exception e) {
            // Every failure, including the IllegalArgumentException from the permission check,
            // leaves as a RuntimeException; with rollbackFor = Exception.class the user, contact,
            // cart and manager writes already made in this call are rolled back together.
            System.err.println("❌ 精确更新公海池客户信息失败: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("更新公海池客户信息失败: " + e.getMessage(), e);
        }
    }

    // 类型转换方法
    private String convertCustomerType(String originalType) {
        // Null defaults to "buyer". The Latin labels match case-insensitively because of
        // toUpperCase, which leaves the Chinese labels unchanged: "seller", "Seller" and "SELLER"
        // all give "seller", and "both" gives "both". Any other input, such as "vip", is returned
        // as is for the caller's permission check to reject.
        if (originalType == null) {
            System.out.println("⚠️ 客户类型为空，使用默认值 buyer");
            return "buyer";
        }
        
        switch (originalType.toUpperCase()) {
            case "客户端":
            case "BUYER":
                System.out.println("🔄 转换 buyer 类型");
                return "buyer";  // 前端传入 → 数据库存储
                
            case "供应端":
            case "SELLER":
                System.out.println("🔄 转换 seller 类型");
                return "seller";
                
            case "BOTH":
            case "供应端&BOTH":
                System.out.println("🔄 转换 BOTH 类型");
                return "both";
                
            default:
                System.out.println("⚠️ 未知类型: " + originalType + "，使用原值");
                return originalType;
        }
    }

    // 检查并更新负责人信息
    private void checkAndUpdateManagerInfo(String originalLevel, String newLevel, 
                                        UnifiedCustomerDTO dto, String userId, 
                                        ManagerAuthInfo authInfo) {
        // 同时检查等级变化和前端是否提交了负责人信息
        
        // 定义公海池等级集合
        Set<String> publicSeaLevels = Set.of(
            "company-sea-pools", "organization-sea-pools", "department-sea-pools", "公海池"
        );
        
        // 定义非公海池等级集合  
        Set<String> nonPublicSeaLevels = Set.of(
            "important", "regular", "low-value", "logistics", "unclassified"
        );
        
        // 检查是否从公海池变为非公海池（Set.of 不接受 null 查询）
        boolean isFromPublicSeaToNonPublic = 
            originalLevel != null && publicSeaLevels.contains(originalLevel)
            && newLevel != null && nonPublicSeaLevels.contains(newLevel);
        
        // 检查当前是否为非公海池客户
        boolean hasFrontendManagerInfo = hasFrontendManagerInfo(dto);
        // This flag depends only on the new level, and with the two flags above it drives the
        // decision below. Worked cases: "company-sea-pools" to "important" updates even without
        // manager fields; "important" to "regular" updates only when some manager field has text;
        // any move into a sea-pool level, and a null or unlisted new level, never updates.
        boolean isNonPublicSeaCustomer = newLevel != null && nonPublicSeaLevels.contains(newLevel);

        // 详细的负责人信息分析日志
        System.out.println("🎯 等级变化分析: 原始=" + originalLevel + ", 新=" + newLevel + 
                        ", 是否公海池变为非公海池=" + isFromPublicSeaToNonPublic +
                        ", 是否非公海池客户=" + isNonPublicSeaCustomer +
                        ", 前端是否提交负责人信息=" + hasFrontendManagerInfo);
        
        // 决策逻辑：
        // 1. 如果等级从公海池变为非公海池 → 总是需要处理负责人
        // 2. 如果前端提交了负责人信息 AND 当前是非公海池客户 → 处理负责人
        boolean shouldUpdateManager = isFromPublicSeaToNonPublic || 
                                    (isNonPublicSeaCustomer && hasFrontendManagerInfo);
        
        // hasFrontendManagerInfo also picks the source for the whole write: when any one manager
        // field has text, all six request fields are used, blank ones included and stored as empty
        // strings; otherwise the logged-in manager's fields are used.
        if (shouldUpdateManager) {
            System.out.println("🎯 检测到需要更新负责人信息，开始处理");
            
            // 根据前端是否提交负责人信息决定数据来源
            if (hasFrontendManagerInfo) {
                System.out.println("✅ 前端提交了负责人信息，使用前端数据");
                System.out.println("👤 前端负责人信息:");
                System.out.println("   公司: " + dto.getManagercompany());
                System.out.println("   部门: " + dto.getManagerdepartment());
                System.out.println("   组织: " + dto.getOrganization());
                System.out.println("   角色: " + dto.getRole());
                System.out.println("   负责人: " + dto.getUserName());
                System.out.println("   协助人: " + dto.getAssistant());
            } else {
                System.out.println("🔄 前端未提交负责人信息，使用当前登录用户信息");
                System.out.println("👤 使用当前登录用户信息填充负责人记录:");
                System.out.println("   公司: " + authInfo.getManagercompany());
                System.out.println("   部门: " + authInfo.getManagerdepartment());
                System.out.println("   组织: " + authInfo.getOrganization());
                System.out.println("   角色: " + authInfo.getRole());
                System.out.println("   负责人: " + authInfo.getUserName());
                System.out.println("   协助人: " + authInfo.getAssistant());
            }
            
            try {
                // handleManagerRecord already wraps its own failures, so this catch wraps them a
                // second time and the message carries both prefixes; the exception then
                // propagates, and in updatePhoneBasedCustomer the earlier writes are rolled back
                // with it.
                handleManagerRecord(userId, dto, authInfo, hasFrontendManagerInfo);
                System.out.println("✅ 负责人信息处理成功");
            } catch (Exception e) {
                System.err.println("❌ 处理负责人信息失败: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("处理负责人信息失败: " + e.getMessage(), e);
            }
        } else {
            // Only logging happens on this branch; no manager row is read or written.
            System.out.println("ℹ️ 无需处理负责人信息 - " + 
                (isFromPublicSeaToNonPublic ? "" : "客户等级未从公海池变为非公海池") +
                (hasFrontendManagerInfo && !isNonPublicSeaCustomer ? "且客户不是非公海池客户" : ""));
            System.out.println("   原始等级: " + originalLevel + ", 新等级: " + newLevel);
        }
    }

    // 辅助方法：判断前端是否提交了负责人信息
    private boolean hasFrontendManagerInfo(UnifiedCustomerDTO dto) {
        // True when at least one of six manager fields has non-whitespace text; a request carrying
        // only managerId counts as having no manager info, because managerId is not among the
        // fields checked.
        return StringUtils.hasText(dto.getManagercompany()) || 
            StringUtils.hasText(dto.getManagerdepartment()) || 
            StringUtils.hasText(dto.getOrganization()) || 
            StringUtils.hasText(dto.getRole()) || 
            StringUtils.hasText(dto.getUserName()) || 
            StringUtils.hasText(dto.getAssistant());
    }

    // 处理负责人记录 - 支持前端数据优先级
    private void handleManagerRecord(String userId, UnifiedCustomerDTO dto, 
                                ManagerAuthInfo authInfo, boolean useFrontendData) {
        // Upserts the manager row for userId: it looks the row up, updates it if found or inserts
        // one if not, then reads it back only to log the stored values, and that read-back does
        // not change the outcome. Any exception is wrapped in a RuntimeException and rethrown.
        try {
            System.out.println("🔍 开始处理负责人记录，用户ID: " + userId);
            System.out.println("📝 数据来源: " + (useFrontendData ? "前端提交" : "登录信息"));
            
            // 1. 查询现有记录
            UsersManagements existingManager = usersManagementsMapper.findByUserId(userId);
            
            if (existingManager != null) {
                System.out.println("🔄 负责人记录已存在，进行更新");
                updateExistingManagerRecord(existingManager, dto, authInfo, useFrontendData);
            } else {
                System.out.println("➕ 创建新的负责人记录");
                createNewManagerRecord(userId, dto, authInfo, useFrontendData);
            }
            
            // 验证是否成功创建或更新
            UsersManagements verifiedManager = usersManagementsMapper.findByUserId(userId);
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

    // 根据数据来源更新负责人记录
    private void updateExistingManagerRecord(UsersManagements existingManager, UnifiedCustomerDTO dto, 
                                        ManagerAuthInfo authInfo, boolean useFrontendData) {
        // With request data, managerId is left as stored and only replaced below when empty. With
        // login data it is overwritten, getSafeString turning null into "", so the check below
        // then stores authInfo's value directly. root becomes "3" only when empty, so an existing
        // non-empty root is kept.
        if (useFrontendData) {
            // 使用前端提交的数据
            existingManager.setManagercompany(getSafeString(dto.getManagercompany()));
            existingManager.setManagerdepartment(getSafeString(dto.getManagerdepartment()));
            existingManager.setOrganization(getSafeString(dto.getOrganization()));
            existingManager.setRole(getSafeString(dto.getRole()));
            existingManager.setUserName(getSafeString(dto.getUserName()));
            existingManager.setAssistant(getSafeString(dto.getAssistant()));
        } else {
            // 使用当前登录用户信息
            existingManager.setManagerId(getSafeString(authInfo.getManagerId()));
            existingManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
            existingManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
            existingManager.setOrganization(getSafeString(authInfo.getOrganization()));
            existingManager.setRole(getSafeString(authInfo.getRole()));
            existingManager.setUserName(getSafeString(authInfo.getUserName()));
            existingManager.setAssistant(getSafeString(authInfo.getAssistant()));
        }
        
        // 负责人ID为空时使用登录信息
        if (existingManager.getManagerId() == null || existingManager.getManagerId().isEmpty()) {
            existingManager.setManagerId(authInfo.getManagerId());
        }
        
        if (existingManager.getRoot() == null || existingManager.getRoot().isEmpty()) {
            existingManager.setRoot("3");
        }
        
        // updated_at is refreshed on every update, while created_at is left as stored.
        existingManager.setUpdated_at(LocalDateTime.now());
        
        // The affected row count is only logged; zero rows raises no error here, unlike the
        // user-row update.
        int rows = usersManagementsMapper.updateUsersManagements(existingManager);
        System.out.println("✅ 更新负责人记录影响行数: " + rows);
    }

    // 根据数据来源创建负责人记录
    private void createNewManagerRecord(String userId, UnifiedCustomerDTO dto, 
                                    ManagerAuthInfo authInfo, boolean useFrontendData) {
        // Builds a new row for userId. The six descriptive fields come from the chosen source with
        // nulls stored as empty strings, and root is fixed at "3" whichever source was chosen. The
        // two timestamps come from separate now() calls, so they can differ slightly.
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
            // 使用当前登录用户信息
            newManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
            newManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
            newManager.setOrganization(getSafeString(authInfo.getOrganization()));
            newManager.setRole(getSafeString(authInfo.getRole()));
            newManager.setUserName(getSafeString(authInfo.getUserName()));
            newManager.setAssistant(getSafeString(authInfo.getAssistant()));
        }
        
        // 负责人ID始终使用登录信息
        newManager.setManagerId(getSafeString(authInfo.getManagerId()));
        newManager.setRoot("3");
        newManager.setCreated_at(LocalDateTime.now());
        newManager.setUpdated_at(LocalDateTime.now());
        
        // As on the update path, the insert count is logged but not checked.
        int rows = usersManagementsMapper.insertUsersManagements(newManager);
        System.out.println("✅ 插入负责人记录影响行数: " + rows);
    }

    // 使用登录用户信息处理负责人记录
    private void handleManagerRecord(String userId, ManagerAuthInfo authInfo) {
        // Same look-up, upsert and read-back sequence as the four-argument overload, but it always
        // fills the row from the logged-in manager through the two-argument update and create
        // helpers and never consults request manager fields.
        try {
            System.out.println("🔍 开始处理负责人记录，用户ID: " + userId);
            
            // 1. 查询现有记录
            UsersManagements existingManager = usersManagementsMapper.findByUserId(userId);
            
            if (existingManager != null) {
                System.out.println("🔄 负责人记录已存在，进行更新");
                // 2. 如果存在，更新记录
                updateExistingManagerRecord(existingManager, authInfo);
            } else {
                System.out.println("➕ 创建新的负责人记录");
                // 3. 如果不存在，创建新记录
                createNewManagerRecord(userId, authInfo);
            }
            
            // 验证是否成功创建或更新
            UsersManagements verifiedManager = usersManagementsMapper.findByUserId(userId);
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

    // wechat数据源处理（可选处理负责人信息）
    public boolean updateWechatCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo, boolean handleManagerInfo) {
        // Same steps as updatePhoneBasedCustomer, but with no transaction annotation and no catch
        // of its own, so exceptions from validation, the user update or the manager step reach the
        // caller without the extra wrapper. Manager handling runs only when handleManagerInfo is
        // true and the base update returned true.
        validatePhoneNumber(dto.getPhoneNumber());
        
        System.out.println("开始更新微信用户（wechat数据源），手机号: " + dto.getPhoneNumber());
        System.out.println("处理负责人信息: " + handleManagerInfo);
        
        // 1. 验证用户存在并获取原始数据
        UserProductCartDTO existingUser = validateAndGetUser(dto.getPhoneNumber());
        String userId = existingUser.getUserId();
        String originalLevel = existingUser.getLevel();
        String newLevel = dto.getLevel();
        
        System.out.println("📊 客户等级变化检查 - 原始: " + originalLevel + ", 新: " + newLevel);
        
        // 2. 处理类型转换
        String type = dto.getType();
        if (type != null) {
            // Unlike convertCustomerType, this switch is case-sensitive and has no default:
            // "buyer", "seller", "BOTH" and the Chinese labels are normalised, other values pass
            // through unchanged. So "Buyer" stays "Buyer" and is rejected by
            // validateSalesPermission, while "both" already matches and passes.
            switch (type) {
                case "客户端":
                case "buyer":
                    type = "buyer";
                    break;
                case "供应端":
                case "seller":
                    type = "seller";
                    break;
                case "BOTH":
                case "供应端&BOTH":
                    type = "both";
                    break;
            }
            dto.setType(type);
            System.out.println("🔄 类型转换结果: " + dto.getType() + " → " + type);
        } else {
            System.out.println("⚠️ 客户类型为空，使用默认值");
            dto.setType("buyer"); // 设置默认值
        }
        
        // 3. 验证销售权限
        validateSalesPermission(dto.getType());
        
        // 4. 执行更新
        boolean success = updateWechatDataSource(dto, existingUser);
        
        // 5. 处理负责人信息（如果需要）
        if (success && handleManagerInfo) {
            // originalLevel was read before updateWechatDataSource rewrote the level, so the
            // comparison sees the true before and after values; updateWechatDataSource throws when
            // no row changed, so success is true whenever this line is reached.
            checkAndUpdateManagerInfo(originalLevel, newLevel, dto, userId, authInfo);
        }
        
        return success;
    }

    /**
     * Overwrites all seven manager fields with the logged-in manager's values, null becoming "",
     * then applies the same empty-managerId and empty-root fallbacks as the four-argument version.
     * The managerId fallback can only fire when authInfo's id is null or empty, and then it stores
     * that same value.
     */
    private void updateExistingManagerRecord(UsersManagements existingManager, ManagerAuthInfo authInfo) {
        // 更新所有字段（使用安全设置方法）
        existingManager.setManagerId(getSafeString(authInfo.getManagerId()));
        existingManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
        existingManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
        existingManager.setOrganization(getSafeString(authInfo.getOrganization()));
        existingManager.setRole(getSafeString(authInfo.getRole()));
        existingManager.setUserName(getSafeString(authInfo.getUserName()));
        existingManager.setAssistant(getSafeString(authInfo.getAssistant()));
        
        // 确保 manager_id 有值
        if (existingManager.getManagerId() == null || existingManager.getManagerId().isEmpty()) {
            existingManager.setManagerId(authInfo.getManagerId());
        }
        
        if (existingManager.getRoot() == null || existingManager.getRoot().isEmpty()) {
            existingManager.setRoot("3");
        }
        
        existingManager.setUpdated_at(LocalDateTime.now());
        
        int rows = usersManagementsMapper.updateUsersManagements(existingManager);
        System.out.println("✅ 更新负责人记录影响行数: " + rows);
    }

    /**
     * Inserts a row for userId filled entirely from the logged-in manager, with root fixed at "3"
     * and both timestamps set to now; the row count is only logged.
     */
    private void createNewManagerRecord(String userId, ManagerAuthInfo authInfo) {
        UsersManagements newManager = new UsersManagements();
        newManager.setUserId(userId);
        newManager.setManagerId(getSafeString(authInfo.getManagerId())); // 必须设置
        newManager.setManagercompany(getSafeString(authInfo.getManagercompany()));
        newManager.setManagerdepartment(getSafeString(authInfo.getManagerdepartment()));
        newManager.setOrganization(getSafeString(authInfo.getOrganization()));
        newManager.setRole(getSafeString(authInfo.getRole()));
        newManager.setRoot("3"); // 默认值
        newManager.setUserName(getSafeString(authInfo.getUserName()));
        newManager.setAssistant(getSafeString(authInfo.getAssistant()));
        newManager.setCreated_at(LocalDateTime.now());
        newManager.setUpdated_at(LocalDateTime.now());
        
        int rows = usersManagementsMapper.insertUsersManagements(newManager);
        System.out.println("✅ 插入负责人记录影响行数: " + rows);
    }
    
    // 公司池数据处理
    public boolean updateDefaultCustomer(UnifiedCustomerDTO dto, ManagerAuthInfo authInfo) {
        // A blank id fails with IllegalArgumentException before the type is checked. The type
        // check uses dto.getType() exactly as sent, with no normalisation, so "客户端" or "Buyer" is
        // rejected here even though the phone-based paths accept them. The write itself is
        // delegated to enterpriseService.
        validateCompanyId(dto.getId());
        
        // 验证销售员权限
        validateSalesPermission(dto.getType());
        
        return enterpriseService.updateDefaultCustomer(dto, authInfo);
    }
    
    /**
     * 根据手机号查询客户（带权限验证）
     */
    public UnifiedCustomerDTO getCustomerByPhone(String phoneNumber, ManagerAuthInfo authInfo) {
        // Blank input fails with IllegalArgumentException before the try block. Viewer filtering
        // is left to usersMapper.selectByPhoneWithAuth, and a null result from that query is
        // reported as not found.
        validatePhoneNumber(phoneNumber);
        
        System.out.println("🔍 开始根据手机号查询授权客户: " + phoneNumber);
        
        try {
            // 使用带权限验证的查询方法
            UserProductCartDTO userInfo = usersMapper.selectByPhoneWithAuth(phoneNumber, authInfo);
            
            if (userInfo == null) {
                throw new RuntimeException("未找到手机号对应的客户：" + phoneNumber);
            }
            
            // 转换为统一DTO
            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo);
            // Only the user-table paths set dataSource to "wechat"; the enterprise conversion used
            // by getCustomerById leaves it unset.
            dto.setDataSource("wechat");
            
            return dto;
            
        } catch (Exception e) {
            System.err.println("❌ 查询授权客户失败: " + e.getMessage());
            // This catch also receives the not-found exception thrown above, so that message gains
            // the outer prefix; the cause is not chained, leaving only the message text.
            throw new RuntimeException("查询客户信息失败: " + e.getMessage());
        }
    }

    /**
     * 权限验证方法
     */
    private boolean hasPermissionToViewCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 1. 检查客户等级
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            // Access is granted by the sea-pool rules or, failing those, by a manager row matching
            // the viewer; a sea-pool customer that fails its pool rule still gets the second
            // chance through hasUserManagerPermission.
            System.out.println("✅ 公海池客户，无需负责人权限验证");
            return true;
        }
        
        // 2. 检查用户负责人信息
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    /**
     * Public twin of hasPermissionToViewCustomer with the same two-stage check, available to
     * callers outside this class.
     */
    public boolean hasPermissionToViewWechatCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 1. 检查客户等级
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            System.out.println("✅ 公海池客户，无需负责人权限验证");
            return true;
        }
        
        // 2. 检查用户负责人信息
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    // 根据公海池等级判断当前用户是否可按公海池规则查看
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 检查是否是公海池客户等级
        Set<String> publicSeaLevels = Set.of(
            "company-sea-pools", 
            "organization-sea-pools", 
            "department-sea-pools", 
            "公海池"
        );
        
        // 调试日志
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());
        // Returns true only for a sea-pool level whose pool rule admits the viewer.
        // "company-sea-pools" and "公海池" are visible only while the user has no manager info at
        // all. "organization-sea-pools" needs a manager row whose organization equals the
        // viewer's, and "department-sea-pools" likewise needs an equal managerdepartment. Any
        // other level, including null, returns false.
        System.out.println("🔍 CustomerService - 客户等级检查: " + userInfo.getLevel() + 
                        " → 是否公海池等级: " + isPublicSeaLevel);
        
        if (!isPublicSeaLevel) {
            return false;
        }
        
        // 根据公海池等级和最新负责人信息进行权限验证
        switch (userInfo.getLevel()) {
            case "company-sea-pools":
            case "公海池":
                // Once any manager field has text, a company-pool customer stops being open to
                // every viewer and is left to the manager-match check in the caller.
                boolean result = !hasManagerAuthInfo(userInfo.getUserId());
                System.out.println("🏢 公司公海池检查结果: " + result);
                return result;
                
            case "organization-sea-pools":
                // 先检查是否有负责人信息，再检查组织匹配
                boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
                if (!hasManager) {
                    System.out.println("🏢 组织公海池：无负责人信息，不允许查看");
                    return false;
                }
                // hasSameOrganization loads again the same manager row that hasManagerAuthInfo
                // just read, so this case runs two queries for the same userId.
                boolean sameOrganization = hasSameOrganization(userInfo.getUserId(), authInfo);
                System.out.println("🏢 组织公海池检查结果 - 有负责人: " + hasManager + 
                                ", 组织匹配: " + sameOrganization + 
                                " → 结果: " + sameOrganization);
                return sameOrganization;
                
            case "department-sea-pools":
                // 先检查是否有负责人信息，再检查部门匹配
                boolean hasDeptManager = hasManagerAuthInfo(userInfo.getUserId());
                if (!hasDeptManager) {
                    System.out.println("🏢 部门公海池：无负责人信息，不允许查看");
                    return false;
                }
                boolean sameDepartment = hasSameDepartment(userInfo.getUserId(), authInfo);
                System.out.println("🏢 部门公海池检查结果 - 有负责人: " + hasDeptManager + 
                                ", 部门匹配: " + sameDepartment + 
                                " → 结果: " + sameDepartment);
                return sameDepartment;
                
            default:
                return false;
        }
    }

    // 检查是否有负责人认证信息
    private boolean hasManagerAuthInfo(String userId) {
        // A user counts as managed when a manager row exists and at least one of seven fields,
        // managerId included, has non-whitespace text; a row whose fields are all empty or blank
        // counts as unmanaged. Query failures are logged and also return false.
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }
            
            // 检查关键负责人信息字段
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
            return false;
        }
    }

    /**
     * 检查组织匹配
     */
    private boolean hasSameOrganization(String userId, ManagerAuthInfo authInfo) {
        // The stored organization must have text and equal the viewer's exactly, case and
        // whitespace included; a null viewer organization never matches because equals(null) is
        // false. A missing row or a query error gives false.
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }
            
            boolean sameOrganization = StringUtils.hasText(userManager.getOrganization()) 
                && userManager.getOrganization().equals(authInfo.getOrganization());
                
            System.out.println("🏢 组织匹配检查: " + userManager.getOrganization() + 
                            " vs " + authInfo.getOrganization() + " → " + sameOrganization);
            
            return sameOrganization;
            
        } catch (Exception e) {
            System.err.println("❌ 检查组织信息失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查部门匹配
     */
    private boolean hasSameDepartment(String userId, ManagerAuthInfo authInfo) {
        // Same rule as hasSameOrganization applied to managerdepartment: the stored value must
        // have text and equal the viewer's exactly, and a missing row, a null viewer value or a
        // query error gives false.
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }
            
            boolean sameDepartment = StringUtils.hasText(userManager.getManagerdepartment())
                && userManager.getManagerdepartment().equals(authInfo.getManagerdepartment());
                
            System.out.println("🏢 部门匹配检查: " + userManager.getManagerdepartment() + 
                            " vs " + authInfo.getManagerdepartment() + " → " + sameDepartment);
            
            return sameDepartment;
            
        } catch (Exception e) {
            System.err.println("❌ 检查部门信息失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查用户是否有匹配的负责人信息
     */
    private boolean hasUserManagerPermission(String userId, ManagerAuthInfo authInfo) {
        // The matching itself happens inside usersManagementsMapper.findByUserIdAndAuthInfo; this
        // method treats a non-null row as permission and a null row or any exception as denial.
        try {
            System.out.println("🔐 检查用户负责人权限，用户ID: " + userId);
            
            UsersManagements userManager = usersManagementsMapper.findByUserIdAndAuthInfo(userId, authInfo);
            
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
            return false;
        }
    }

    /**
     * 权限验证方法
     */
    private boolean hasManagerPermission(EnterpriseInfoDTO enterpriseInfo, ManagerAuthInfo authInfo) {
        // 1. 检查是否有负责人信息
        if (enterpriseInfo.getManagers() == null) {
            // An enterprise with no Managers object is visible to every viewer; otherwise
            // isManagerMatch decides, even when that Managers object holds only empty strings.
            System.out.println("✅ 企业客户无负责人信息，允许查看");
            return true;
        }
        
        // 2. 检查负责人信息是否匹配
        return isManagerMatch(enterpriseInfo.getManagers(), authInfo);
    }

    /**
     * 检查负责人信息是否匹配
     */
    private boolean isManagerMatch(Managers manager, ManagerAuthInfo authInfo) {
        // 检查所有关键字段是否匹配
        boolean match = 
            (authInfo.getManagercompany() == null || authInfo.getManagercompany().equals(manager.getManagercompany())) &&
            (authInfo.getManagerdepartment() == null || authInfo.getManagerdepartment().equals(manager.getManagerdepartment())) &&
            (!StringUtils.hasText(authInfo.getOrganization()) || authInfo.getOrganization().equals(manager.getOrganization())) &&
            (!StringUtils.hasText(authInfo.getRole()) || authInfo.getRole().equals(manager.getRole())) &&
            (authInfo.getUserName() == null || authInfo.getUserName().equals(manager.getUserName()));
            
        // Viewer fields act as filters, and a null one matches anything. Organization and role use
        // hasText, so an empty or blank viewer value also matches anything, while company,
        // department and userName treat "" as a real value. For example a viewer with company "A",
        // organization "" and the rest null matches any manager whose company is "A".
        System.out.println("🔐 负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    /**
     * Same five-field filter over a UsersManagements row, except that every field, organization
     * and role included, is a wildcard only when null, so a viewer organization of "" matches only
     * a stored "".
     */
    private boolean isManagerMatch(UsersManagements userManager, ManagerAuthInfo authInfo) {
        // 检查所有关键字段是否匹配
        boolean match = 
            (authInfo.getManagercompany() == null || authInfo.getManagercompany().equals(userManager.getManagercompany())) &&
            (authInfo.getManagerdepartment() == null || authInfo.getManagerdepartment().equals(userManager.getManagerdepartment())) &&
            (authInfo.getOrganization() == null || authInfo.getOrganization().equals(userManager.getOrganization())) &&
            (authInfo.getRole() == null || authInfo.getRole().equals(userManager.getRole())) &&
            (authInfo.getUserName() == null || authInfo.getUserName().equals(userManager.getUserName()));
            
        System.out.println("🔐 用户负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    // 分表数据根据ID查询（带权限验证）
    public UnifiedCustomerDTO getCustomerById(String id, ManagerAuthInfo authInfo) {
        // 1. 查询企业客户信息
        EnterpriseInfoDTO enterpriseInfo = enterpriseService.getEnterpriseInfoById(id);
        // A null result means either that no enterprise was found or that the viewer lacks
        // permission; the two cases share one return value.
        if (enterpriseInfo == null) {
            return null;
        }
        
        // 2. 权限验证
        if (!hasManagerPermission(enterpriseInfo, authInfo)) {
            System.out.println("❌ 负责人权限不足，无法查看该客户");
            return null;
        }
        
        // convertToUnifiedDTO sets no product, cart or dataSource fields.
        return convertToUnifiedDTO(enterpriseInfo);
    }
    
    // 私有方法：wechat数据源特定处理
    private void updateContactInfoPrecise(UnifiedCustomerDTO dto, String userId) {
        // 方式1: 使用 targetContactId 精确更新
        if (dto.getTargetContactId() != null && !dto.getTargetContactId().trim().isEmpty()) {
            // Only one of the three strategies runs. A targetContactId with text wins even when
            // its update payload is missing, and then updateSpecificContact returns without
            // touching any contact instead of falling back. A whitespace-only id counts as absent,
            // so targetContactId "  " with two listed contacts updates from the first one.
            updateSpecificContact(dto, userId);
        }
        // 方式2: 使用第一个联系人（向后兼容）
        else if (dto.getContacts() != null && !dto.getContacts().isEmpty()) {
            updateFirstContact(dto, userId);
        }
        // 方式3: 从单个字段更新（最后的选择）
        else {
            updateContactFromSingleFields(dto, userId);
        }
    }

    /**
     * In both callers in this class the type has already passed validateSalesPermission, so this
     * guard does not return early for them. Strategy choice mirrors the contact update: a
     * non-blank targetCartItemId first, then the first listed cart item, then the flat product
     * fields.
     */
    private void updateCartItemInfoPrecise(UnifiedCustomerDTO dto, String userId) {
        // 只有买家类型才处理购物车信息
        if (!"buyer".equals(dto.getType()) && !"both".equals(dto.getType())) {
            return; // 卖家不处理购物车信息
        }
        
        // 方式1: 使用 targetCartItemId 精确更新
        if (dto.getTargetCartItemId() != null && !dto.getTargetCartItemId().trim().isEmpty()) {
            updateSpecificCartItem(dto, userId);
        }
        // 方式2: 使用第一个购物车项（向后兼容）
        else if (dto.getCartItems() != null && !dto.getCartItems().isEmpty()) {
            updateFirstCartItem(dto, userId);
        }
        // 方式3: 从单个字段更新（最后的选择）
        else {
            updateCartItemFromSingleFields(dto, userId);
        }
    }

    /**
     * Builds a partial row. Phone and the already-normalised type always come from the request,
     * while nickName, company, region, level, demand and spec keep the stored value when the
     * request's is null or blank. For example company "" keeps the stored company, so this path
     * cannot set a field to empty. Zero affected rows throws, which in updatePhoneBasedCustomer
     * rolls back the transaction.
     */
    private void updateUserBasicInfo(UnifiedCustomerDTO dto, UserProductCartDTO existingUser) {
        UserProductCartDTO updateUser = new UserProductCartDTO();
        updateUser.setUserId(existingUser.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        
        // 设置其他基本信息
        updateUser.setNickName(getUpdateValue(dto.getNickName(), existingUser.getNickName()));
        updateUser.setType(dto.getType());
        updateUser.setCompany(getUpdateValue(dto.getCompany(), existingUser.getCompany()));
        updateUser.setRegion(getUpdateValue(dto.getRegion(), existingUser.getRegion()));
        updateUser.setLevel(getUpdateValue(dto.getLevel(), existingUser.getLevel()));
        updateUser.setDemand(getUpdateValue(dto.getDemand(), existingUser.getDemand()));
        updateUser.setSpec(getUpdateValue(dto.getSpec(), existingUser.getSpec()));
        updateUser.setUpdated_at(LocalDateTime.now());
        
        int rows = usersMapper.updateByPhone(updateUser);
        System.out.println("更新用户基本信息影响行数: " + rows);
        
        if (rows == 0) {
            throw new RuntimeException("用户基本信息更新失败");
        }
    }

    /**
     * The target id is passed as sent, untrimmed, alongside userId; a zero count, such as an id
     * that matches nothing, is only logged and does not stop the rest of the update.
     */
    private void updateSpecificContact(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 精确更新特定联系人，contactId: " + dto.getTargetContactId());
        
        UnifiedCustomerDTO.ContactInfo contactData = dto.getUpdateContactData();
        if (contactData == null) {
            System.out.println("未提供联系人更新数据，跳过联系人更新");
            return;
        }
        
        // 调用Mapper方法进行精确更新
        int contactsRows = usersMapper.updateSpecificContact(
            userId,
            dto.getTargetContactId(), // 指定要更新的联系人ID
            contactData.getWechat(),
            contactData.getAccount(),
            contactData.getAccountNumber(),
            contactData.getBank(),
            contactData.getAddress()
        );
        System.out.println("更新特定联系人影响行数: " + contactsRows);
        
        if (contactsRows == 0) {
            System.out.println("⚠️ 特定联系人更新失败，可能ID不存在");
        }
    }

    /**
     * Only index 0 of the contacts list is used, and it goes to updateContactsByUserId, keyed by
     * userId alone rather than by that contact's own contactId; later entries in the list are
     * ignored.
     */
    private void updateFirstContact(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 更新第一个联系人（向后兼容）");
        
        UnifiedCustomerDTO.ContactInfo contact = dto.getContacts().get(0);
        int contactsRows = usersMapper.updateContactsByUserId(
            userId,
            contact.getWechat(),
            contact.getAccount(), 
            contact.getAccountNumber(),
            contact.getBank(),
            contact.getAddress()
        );
        System.out.println("更新第一个联系人影响行数: " + contactsRows);
    }

    /**
     * Fallback when the request has neither a target contact nor a contacts list: the flat wechat,
     * account, accountNumber, bank and address fields are passed as they are, nulls included,
     * without the stored-value fallback used in updateUserBasicInfo.
     */
    private void updateContactFromSingleFields(UnifiedCustomerDTO dto, String userId) {
        System.out.println("📞 从单个字段更新联系人（向后兼容）");
        
        int contactsRows = usersMapper.updateContactsByUserId(
            userId, 
            dto.getWechat(),
            dto.getAccount(), 
            dto.getAccountNumber(),
            dto.getBank(),
            dto.getAddress()
        );
        
        System.out.println("更新联系人信息影响行数: " + contactsRows);
    }

    /**
     * Same shape as updateSpecificContact: a missing payload skips the cart update entirely and a
     * zero count is only logged. The payload's own productId is sent here, unlike the first-item
     * and flat-field paths, which reuse the stored productId.
     */
    private void updateSpecificCartItem(UnifiedCustomerDTO dto, String userId) {
        System.out.println("🛒 精确更新特定购物车项，cartItemId: " + dto.getTargetCartItemId());
        
        UnifiedCustomerDTO.CartItem cartItemData = dto.getUpdateCartItemData();
        if (cartItemData == null) {
            System.out.println("未提供购物车项更新数据，跳过购物车项更新");
            return;
        }
        
        // 调用Mapper方法进行精确更新
        int cartRows = usersMapper.updateSpecificCartItem(
            userId,
            dto.getTargetCartItemId(), // 指定要更新的购物车项ID
            cartItemData.getProductId(),
            cartItemData.getProductName(),
            cartItemData.getSpecification(),
            cartItemData.getQuantity(),
            cartItemData.getGrossWeight(),
            cartItemData.getYolk()
        );
        System.out.println("更新特定购物车项影响行数: " + cartRows);
        
        if (cartRows == 0) {
            System.out.println("⚠️ 特定购物车项更新失败，可能ID不存在");
        }
    }

    /**
     * The request item's productId is ignored. getExistingProductId supplies the productId of the
     * first stored cart item, or the literal "default_product_id" when the user has none; for
     * example a buyer with stored items P1 and P2 is updated with P1 whatever product the request
     * names.
     */
    private void updateFirstCartItem(UnifiedCustomerDTO dto, String userId) {
        System.out.println("🛒 更新第一个购物车项（向后兼容）");
        
        UnifiedCustomerDTO.CartItem cartItem = dto.getCartItems().get(0);
        String existingProductId = getExistingProductId(userId);
        
        int cartRows = usersMapper.updateCartItemByBuyerId(
            userId, 
            existingProductId, // 使用现有的productId
            cartItem.getProductName(), 
            cartItem.getSpecification(),
            cartItem.getQuantity(),
            cartItem.getGrossWeight(),
            cartItem.getYolk()
        );
        
        System.out.println("更新公海需求信息（购物车）影响行数: " + cartRows);
    }

    /**
     * Skipped entirely when productName is null or blank, even if other cart fields were sent;
     * otherwise it behaves like updateFirstCartItem using the flat fields and the stored
     * productId.
     */
    private void updateCartItemFromSingleFields(UnifiedCustomerDTO dto, String userId) {
        // 只有当商品名称不为空时才更新
        if (!StringUtils.hasText(dto.getProductName())) {
            return;
        }
        
        System.out.println("🛒 从单个字段更新购物车信息");
        
        String existingProductId = getExistingProductId(userId);
        int cartRows = usersMapper.updateCartItemByBuyerId(
            userId, 
            existingProductId, 
            dto.getProductName(), 
            dto.getSpecification(),
            dto.getQuantity(),
            dto.getGrossWeight(),
            dto.getYolk()
        );
        
        System.out.println("更新公海需求信息（购物车）影响行数: " + cartRows);
        
        // A zero count is only logged; this method performs no insert.
        if (cartRows == 0) {
            System.out.println("⚠️ 公海需求信息（购物车）更新影响0行，可能需要插入新记录");
        }
    }

    // 私有方法：参数与权限校验
    private void validatePhoneNumber(String phoneNumber) {
        // StringUtils.hasText rejects null, "" and whitespace-only values such as "  "; the
        // number's format is not checked.
        if (!StringUtils.hasText(phoneNumber)) {
            throw new IllegalArgumentException("手机号不能为空");
        }
    }

    /**
     * Same hasText rule, applied to the enterprise id used by updateDefaultCustomer.
     */
    private void validateCompanyId(String companyId) {
        if (!StringUtils.hasText(companyId)) {
            throw new IllegalArgumentException("公司ID不能为空");
        }
    }

    /**
     * Exact, case-sensitive match against "buyer" and "both"; null, "Buyer", "BOTH" and "seller"
     * all throw IllegalArgumentException. The failure branch prints the length and characters,
     * which shows invisible differences such as the trailing space in "buyer " (length 6).
     */
    private void validateSalesPermission(String type) {
        System.out.println("🔐 ====== 开始权限校验 ======");
        System.out.println("🔐 当前类型: " + type);
        System.out.println("🔐 类型比较 - buyer: " + "buyer".equals(type));
        System.out.println("🔐 类型比较 - both: " + "both".equals(type));
        System.out.println("🔐 类型类名: " + (type != null ? type.getClass().getName() : "null"));
        
        if (!("buyer".equals(type) || "both".equals(type))) {
            System.out.println("❌ 权限校验失败：销售员只能更新为buyer或both类型，当前类型: " + type);
            System.out.println("❌ 类型长度: " + (type != null ? type.length() : "null"));
            System.out.println("❌ 类型字符: " + (type != null ? Arrays.toString(type.toCharArray()) : "null"));
            throw new IllegalArgumentException("销售员权限只能操作客户端类型客户和BOTH类型客户");
        }
        
        System.out.println("✅ 权限校验通过");
        System.out.println("🔐 ====== 权限校验结束 ======");
    }

    /**
     * The lookup goes through selectByPhone and takes no authInfo, unlike getCustomerByPhone. A
     * missing user throws a plain RuntimeException, which updatePhoneBasedCustomer wraps and
     * updateWechatCustomer passes on as is.
     */
    private UserProductCartDTO validateAndGetUser(String phoneNumber) {
        UserProductCartDTO user = usersMapper.selectByPhone(phoneNumber);
        if (user == null) {
            throw new RuntimeException("未找到手机号对应的客户：" + phoneNumber);
        }
        System.out.println("找到现有客户，用户ID: " + user.getUserId());
        return user;
    }
    
    /**
     * Blank means absent: getUpdateValue("  ", "Old") returns "Old", getUpdateValue("New", "Old")
     * returns "New", and getUpdateValue(null, null) returns null.
     */
    private String getUpdateValue(String newValue, String originalValue) {
        return StringUtils.hasText(newValue) ? newValue : originalValue;
    }
    
    /**
     * Uses index 0 of getBuyerCartItems, so which stored item is reused depends on the order that
     * query returns; a null or empty result gives "default_product_id".
     */
    private String getExistingProductId(String userId) {
        // 尝试从现有购物车项中获取productId
        List<UserProductCartDTO.CartItem> existingCartItems = usersMapper.getBuyerCartItems(userId);
        return (existingCartItems != null && !existingCartItems.isEmpty()) 
            ? existingCartItems.get(0).getProductId()
            : "default_product_id";
    }
    
    // wechat数据源更新逻辑
    private boolean updateWechatDataSource(UnifiedCustomerDTO dto, UserProductCartDTO existingUser) {
        // 1. 更新用户基本信息
        UserProductCartDTO updateUser = new UserProductCartDTO();
        // Repeats updateUserBasicInfo's field merge and zero-row check, then runs the same contact
        // and cart updates as steps 5 and 6 of updatePhoneBasedCustomer. Because rows == 0 throws,
        // the final rows > 0 is true whenever the method returns.
        updateUser.setUserId(existingUser.getUserId());
        updateUser.setPhoneNumber(dto.getPhoneNumber());
        
        // 设置其他基本信息（使用getUpdateValue方法处理空值）
        updateUser.setNickName(getUpdateValue(dto.getNickName(), existingUser.getNickName()));
        updateUser.setType(dto.getType());
        updateUser.setCompany(getUpdateValue(dto.getCompany(), existingUser.getCompany()));
        updateUser.setRegion(getUpdateValue(dto.getRegion(), existingUser.getRegion()));
        updateUser.setLevel(getUpdateValue(dto.getLevel(), existingUser.getLevel()));
        updateUser.setDemand(getUpdateValue(dto.getDemand(), existingUser.getDemand()));
        updateUser.setSpec(getUpdateValue(dto.getSpec(), existingUser.getSpec()));
        updateUser.setUpdated_at(LocalDateTime.now());
        
        int rows = usersMapper.updateByPhone(updateUser);
        System.out.println("更新用户基本信息影响行数: " + rows);
        
        if (rows == 0) {
            throw new RuntimeException("用户基本信息更新失败");
        }
        
        // 2. 处理联系人信息
        updateContactInfoPrecise(dto, existingUser.getUserId());
        
        // 3. 处理购物车信息
        updateCartItemInfoPrecise(dto, existingUser.getUserId());
        
        return rows > 0;
    }
    
    // 公海池客户信息转换为统一DTO
    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo) {
        // The user id becomes the DTO id, so id means a user id on this path and an enterprise id
        // on the enterprise path. Null company, region, demand and spec become "", a null level
        // becomes "公海池", and phone, nickName and type are copied as they are.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();
        
        // 1. 设置基础信息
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
        
        // 2. 填充联系人信息（只填充UnifiedCustomerDTO.ContactInfo中存在的字段）
        if (userInfo.getUsersContacts() != null && !userInfo.getUsersContacts().isEmpty()) {
            // Every stored contact goes into the list with nulls turned into "", but the flat root
            // fields below come from the first contact without that conversion, so they can still
            // be null.
            List<UnifiedCustomerDTO.ContactInfo> contacts = new ArrayList<>();
            
            for (UserProductCartDTO.UsersContacts userContact : userInfo.getUsersContacts()) {
                UnifiedCustomerDTO.ContactInfo contact = new UnifiedCustomerDTO.ContactInfo();
                // 只设置 ContactInfo 类中定义的字段
                contact.setContactId(getSafeString(userContact.getContactId()));
                contact.setWechat(getSafeString(userContact.getWechat()));
                contact.setAccount(getSafeString(userContact.getAccount()));
                contact.setAccountNumber(getSafeString(userContact.getAccountNumber()));
                contact.setBank(getSafeString(userContact.getBank()));
                contact.setAddress(getSafeString(userContact.getAddress()));
                
                contacts.add(contact);
            }
            dto.setContacts(contacts);
            
            // 设置第一个联系人信息到根字段（向后兼容）
            UserProductCartDTO.UsersContacts firstContact = userInfo.getUsersContacts().get(0);
            dto.setWechat(firstContact.getWechat());
            dto.setAccount(firstContact.getAccount());
            dto.setAccountNumber(firstContact.getAccountNumber());
            dto.setBank(firstContact.getBank());
            dto.setAddress(firstContact.getAddress());
        }
        
        // 3. 填充购物车项信息（只填充UnifiedCustomerDTO.CartItem中存在的字段）
        if (userInfo.getCartItems() != null && !userInfo.getCartItems().isEmpty()) {
            List<UnifiedCustomerDTO.CartItem> cartItems = new ArrayList<>();
            
            for (UserProductCartDTO.CartItem userCartItem : userInfo.getCartItems()) {
                UnifiedCustomerDTO.CartItem cartItem = new UnifiedCustomerDTO.CartItem();
                // 只设置 CartItem 类中定义的字段
                cartItem.setCartItemId(getSafeString(userCartItem.getCartItemId()));
                cartItem.setProductId(getSafeString(userCartItem.getProductId()));
                cartItem.setProductName(getSafeString(userCartItem.getProductName()));
                cartItem.setSpecification(getSafeString(userCartItem.getSpecification()));
                // A null quantity becomes 0 and others are narrowed with intValue(), while the
                // flat quantity set below copies the first item's value directly.
                cartItem.setQuantity(userCartItem.getQuantity() != null ? userCartItem.getQuantity().intValue() : 0);
                cartItem.setGrossWeight(userCartItem.getGrossWeight() != null ? userCartItem.getGrossWeight() : BigDecimal.ZERO);
                cartItem.setYolk(getSafeString(userCartItem.getYolk()));
                
                cartItems.add(cartItem);
            }
            dto.setCartItems(cartItems);
            
            // 设置第一个购物车项到根字段（向后兼容）
            UserProductCartDTO.CartItem firstCartItem = userInfo.getCartItems().get(0);
            dto.setProductName(firstCartItem.getProductName());
            dto.setSpecification(firstCartItem.getSpecification());
            dto.setQuantity(firstCartItem.getQuantity());
            dto.setGrossWeight(firstCartItem.getGrossWeight());
            dto.setYolk(firstCartItem.getYolk());
            // variety is always "" on this path, and customDetails is only set, to an empty array,
            // by setDefaultProductValues when there are no cart items.
            dto.setVariety(""); // 默认值
            
        } else {
            // 设置默认值
            setDefaultProductValues(dto);
        }
        
        return dto;
    }

    /**
     * Copies three optional parts independently: a null enterprise, contacts or managers part
     * leaves that group of DTO fields unset rather than empty. Copied strings pass through
     * getSafeString, except id and the two timestamps, which are copied raw.
     */
    private UnifiedCustomerDTO convertToUnifiedDTO(EnterpriseInfoDTO enterpriseInfo) {
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();
        
        // 复制 Enterprise 相关字段
        if (enterpriseInfo.getEnterprise() != null) {
            dto.setId(enterpriseInfo.getEnterprise().getId());
            dto.setCompany(getSafeString(enterpriseInfo.getEnterprise().getCompany()));
            dto.setRegion(getSafeString(enterpriseInfo.getEnterprise().getRegion()));
            dto.setLevel(getSafeString(enterpriseInfo.getEnterprise().getLevel()));
            dto.setType(getSafeString(enterpriseInfo.getEnterprise().getType()));
            dto.setDemand(getSafeString(enterpriseInfo.getEnterprise().getDemand()));
            dto.setSpec(getSafeString(enterpriseInfo.getEnterprise().getSpec()));
        }
        
        // 复制 Contacts 相关字段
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
        
        // 复制 Managers 相关字段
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

    /**
     * Gives a user without cart items empty strings, zero quantity, BigDecimal.ZERO and an empty
     * customDetails array, so readers get non-null product values on this path.
     */
    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
        dto.setCustomDetails(new Object[0]); // 空数组
    }

    /**
     * Maps null to "" and leaves every other value, whitespace included, unchanged; the
     * two-argument form below returns the given default instead of "".
     */
    private String getSafeString(String value) {
        return value != null ? value : "";
    }

    private String getSafeString(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns null in four cases: no customer for the id, a type other than exactly "buyer" or
     * "both", a failed permission check, or any exception, which is logged and swallowed. The
     * lookup itself takes no authInfo; the visibility rules are applied here in code, unlike
     * getCustomerByPhone.
     */
    public UnifiedCustomerDTO getWechatCustomerById(String userId, ManagerAuthInfo authInfo) {
        try {
            System.out.println("🔍 开始根据用户ID查询wechat客户: " + userId);
            
            // 1. 根据user_id查询公海池客户信息
            UserProductCartDTO userInfo = poolCustomerService.getPublicSeaCustomerInfo(userId);
            
            // The checks run from cheapest to costliest, existence then type then the manager-row
            // queries, so a seller customer is refused without any manager lookup.
            if (userInfo == null) {
                System.out.println("❌ 未找到用户ID对应的客户：" + userId);
                return null;
            }
            
            // 2. 权限验证：检查客户类型是否为buyer或both
            if (!("buyer".equals(userInfo.getType()) || "both".equals(userInfo.getType()))) {
                System.out.println("❌ 该客户不在销售员权限范围内，类型: " + userInfo.getType());
                return null;
            }
            
            // 3. 权限验证：检查负责人信息
            if (!hasPermissionToViewCustomer(userInfo, authInfo)) {
                System.out.println("❌ 负责人权限不足，无法查看该客户");
                return null;
            }
            
            // 4. 转换为统一DTO
            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo);
            dto.setDataSource("wechat");
            
            return dto;
            
        } catch (Exception e) {
            System.err.println("❌ 查询wechat客户信息失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检查公司池客户是否存在
     * @param customerId 客户ID
     * @return true如果客户存在，否则false
     */
    public boolean checkDefaultCustomerExists(String customerId) {
        // Null or whitespace-only ids return false without a query. Existence needs both a result
        // and a non-null enterprise part, so a result holding only contacts or managers counts as
        // absent; exceptions are logged with their stack trace and also return false.
        try {
            System.out.println("🔍 检查默认数据源客户是否存在，客户ID: " + customerId);
            
            if (customerId == null || customerId.trim().isEmpty()) {
                System.out.println("❌ 客户ID为空，无法检查");
                return false;
            }
            
            // 使用 enterpriseMapper 的 selectEnterpriseInfoById 方法
            EnterpriseInfoDTO enterpriseInfo = enterpriseMapper.selectEnterpriseInfoById(customerId);
            boolean exists = (enterpriseInfo != null && enterpriseInfo.getEnterprise() != null);
            
            System.out.println("📊 默认数据源客户检查结果: " + (exists ? "✅ 存在" : "❌ 不存在"));
            if (exists) {
                System.out.println("📝 客户信息: 公司=" + enterpriseInfo.getEnterprise().getCompany() + 
                            ", 区域=" + enterpriseInfo.getEnterprise().getRegion());
            }
            
            return exists;
            
        } catch (Exception e) {
            System.err.println("❌ 检查默认数据源客户存在性失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
}
