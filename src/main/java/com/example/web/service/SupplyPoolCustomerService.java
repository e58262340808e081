/*
 * Loads supply-side customers, those whose type is exactly "seller" or "both", and fills each
 * one's contact list, product list and an empty cart list. The single-customer lookups query one
 * user at a time through SupplyUsersMapper. The list methods load base rows, collect their
 * distinct non-blank user ids, run three batch queries into maps keyed by user id, and hand each
 * row to buildSupplyUserInfoFromBatchData. isPublicSeaCustomer decides sea-pool visibility from
 * the customer's level and its management record, read through SupplyUsersManagementsMapper. The
 * two injected mappers are the only shared state, and the lookup methods fill the mapper's DTOs in
 * place rather than copying them.
 */
package com.example.web.service;

import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.mapper.SupplyUsersMapper;
import com.example.web.mapper.UsersMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 供需池客户查询服务
 * 处理与供应端客户信息相关的查询逻辑
 */
@Service
public class SupplyPoolCustomerService {
    /**
     * Source of user base rows, contacts, products, the authorized-customer page and its count;
     * every customer query in this class goes through it.
     */
    @Autowired
    private SupplyUsersMapper supplyusersMapper;

    /**
     * Reads the management records that link a user id to a manager, company, department and
     * organization; used by the sea-pool checks, the manager logging and the batch manager lookup.
     */
    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    /**
     * 根据手机号查询用户信息（供应端权限）
     * 调用顺序：1. 获取用户基础信息 -> 2. 获取所有联系人 -> 3. 获取所有产品
     * 注意：供应端只对 type="seller" 或 type="both" 的客户使用此方法
     */
    public UserProductCartDTO getWechatCustomerByPhone(String phoneNumber) {
        // StringUtils.hasText rejects null, "" and whitespace-only input, so a phone number of "
        // " fails here before any query runs.
        if (!StringUtils.hasText(phoneNumber)) {
            throw new IllegalArgumentException("手机号不能为空");
        }

        // 1. 调用SupplyUsersMapper获取用户基础信息
        UserProductCartDTO userInfo = supplyusersMapper.selectByPhone(phoneNumber);

        // A missing user is an error here, while getPublicSeaCustomerInfo returns null for the
        // same case.
        if (userInfo == null) {
            throw new RuntimeException("未找到手机号对应的微信用户：" + phoneNumber);
        }
        System.out.println("🔍 获取到用户基础信息，用户ID: " + userInfo.getUserId() +
                ", 类型: " + userInfo.getType() +
                ", 公司: " + userInfo.getCompany() +
                ", 需求: " + userInfo.getDemand() +
                ", 规格: " + userInfo.getSpec());
        // 添加类型检查
        if (!"seller".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
            // A null type fails both equals checks, so users without a type are rejected as well;
            // only the exact lowercase strings "seller" and "both" pass.
            System.out.println("❌ 权限校验失败: 采购端只能处理供应端和BOTH类型客户");
            throw new IllegalArgumentException("采购端权限只能处理供应端和BOTH类型客户");
        }
        // 2. 根据userId获取所有联系人信息
        try {
            // Contact failures are contained: an exception anywhere in this block, or a null or
            // empty result, leaves the user with an empty contact list instead of failing the
            // lookup.
            List<SupplyUsersMapper.ContactInfo> contacts =
                    supplyusersMapper.getUserAllContacts(userInfo.getUserId());

            if (contacts != null && !contacts.isEmpty()) {
                // 转换为UserProductCartDTO.UsersContacts列表
                List<UserProductCartDTO.UsersContacts> userContacts =
                        contacts.stream()
                                .map(contact -> {
                                    // Each mapper row is copied into the DTO's contact type: five
                                    // values go through the constructor and the contact id is set
                                    // afterwards, so the id is carried over as well.
                                    UserProductCartDTO.UsersContacts userContact =
                                            new UserProductCartDTO.UsersContacts(
                                                    contact.getWechat(),
                                                    contact.getAccount(),
                                                    contact.getAccountNumber(),
                                                    contact.getBank(),
                                                    contact.getAddress()
                                            );
                                    userContact.setContactId(contact.getContactId());
                                    return userContact;
                                })
                                .collect(Collectors.toList());
                userInfo.setUsersContacts(userContacts);
            } else {
                userInfo.setUsersContacts(Collections.emptyList());
            }
            System.out.println("✅ 获取用户所有联系人信息，数量: " +
                    (userInfo.getUsersContacts() != null ? userInfo.getUsersContacts().size() : 0));
        } catch (Exception e) {
            System.err.println("❌ 获取用户联系人信息失败: " + e.getMessage());
            userInfo.setUsersContacts(Collections.emptyList());
        }

        // 3. 如果是供应端，根据userId获取所有产品项信息
        if ("seller".equals(userInfo.getType()) || "both".equals(userInfo.getType())) {
            // The type check above has already limited users to seller or both, so this block runs
            // for every user that gets this far.
            try {
                List<SupplyUsersMapper.ProductInfo> products =
                        supplyusersMapper.getUserAllProducts(userInfo.getUserId());

                if (products != null && !products.isEmpty()) {
                    List<UserProductCartDTO.ProductInfo> userProducts =
                            products.stream()
                                    .map(item -> {
                                        // Only these seven fields are copied from each mapper row
                                        // into a new ProductInfo; any other ProductInfo field
                                        // keeps whatever the no-argument constructor gives it.
                                        UserProductCartDTO.ProductInfo product =
                                                new UserProductCartDTO.ProductInfo();
                                        product.setProductId(item.getProductId());
                                        product.setProductName(item.getProductName());
                                        product.setVariety(item.getVariety());
                                        product.setSpecification(item.getSpecification());
                                        product.setQuantity(item.getQuantity());
                                        product.setGrossWeight(item.getGrossWeight());
                                        product.setYolk(item.getYolk());
                                        return product;
                                    })
                                    .collect(Collectors.toList());

                    userInfo.setProducts(userProducts);
                } else {
                    userInfo.setProducts(Collections.emptyList());
                }
                System.out.println("✅ 获取用户所有产品项信息，数量: " +
                        (userInfo.getProducts() != null ? userInfo.getProducts().size() : 0));
            } catch (Exception e) {
                // On failure the products become an empty list, and cartItems is still set
                // afterwards because that call sits outside this try.
                System.err.println("❌ 获取产品信息失败: " + e.getMessage());
                userInfo.setProducts(Collections.emptyList());
            }
            // 重要：供应端设置cartItems为空列表
            userInfo.setCartItems(Collections.emptyList());
        }

        // The returned object is the one the mapper produced, filled in place with contacts,
        // products and an empty cart.
        return userInfo;
    }

    /**
     * 根据用户ID获取用户信息
     * 注意：此方法只检查用户类型，不检查负责人权限
     */
    public UserProductCartDTO getCustomerInfo(String userId) {
        // The same hasText rule as the phone lookup applies: a null or blank id is rejected with
        // IllegalArgumentException.
        if (!StringUtils.hasText(userId)) {
            throw new IllegalArgumentException("用户ID不能为空");
        }

        // 1. 调用SupplyUsersMapper获取用户基础信息
        UserProductCartDTO userInfo = supplyusersMapper.getUserBasicInfo(userId);
        if (userInfo == null) {
            throw new RuntimeException("用户不存在: " + userId);
        }

        // 2. 检查用户类型（供应端只能处理 seller 和 both 类型）
        if (!"seller".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
            throw new IllegalArgumentException("采购端权限只能查看供应端和BOTH类型客户");
        }

        // 3. 获取产品信息
        List<UserProductCartDTO.ProductInfo> products =
                supplyusersMapper.getSellerProducts(userId);
        // getSellerProducts already yields the DTO's ProductInfo type, so no field copying is
        // needed, and a null result becomes an empty list. An exception from this call is not
        // caught and reaches the caller, while a failing contact lookup below is absorbed.
        userInfo.setProducts(products != null ? products : Collections.emptyList());

        // 重要：供应端设置cartItems为空列表
        userInfo.setCartItems(Collections.emptyList());

        // 4. 获取联系人信息
        try {
            // getUserContacts returns the DTO contact type directly, whereas the phone lookup
            // converts getUserAllContacts rows by hand.
            List<UserProductCartDTO.UsersContacts> contacts =
                    supplyusersMapper.getUserContacts(userId);
            userInfo.setUsersContacts(contacts != null ? contacts : Collections.emptyList());
        } catch (Exception e) {
            System.err.println("❌ 获取用户联系人信息失败: " + e.getMessage());
            userInfo.setUsersContacts(Collections.emptyList());
        }

        return userInfo;
    }

    /**
     * 获取授权客户信息
     * 采购端只显示 type="seller" 或 type="both" 的客户
     * 使用数据库权限过滤，只查询第一页数据
     */
    public List<UserProductCartDTO> getAllCustomers(ManagerAuthInfo authInfo) {
        // Every failure ends in the outer catch, is logged and rethrown. This includes a null
        // authInfo, which is dereferenced in the log below.
        try {
            System.out.println("====================================================");
            System.out.println("🚀 开始获取所有微信用户数据（数据库权限过滤，采购端）...");
            System.out.println("🔐 负责人过滤条件: 公司=" + authInfo.getManagercompany() +
                    ", 部门=" + authInfo.getManagerdepartment());

            // 分页参数
            int limit = 100;  // 每页100条
            // Only one page is requested, limit 100 from offset 0, so rows beyond that page are
            // not loaded by this method.
            int offset = 0;   // 从0开始

            // 先查询总数
            System.out.println("📊 查询授权客户总数...");
            // The total is only logged; it plays no part in deciding whether more pages are
            // fetched.
            int totalCount = supplyusersMapper.getAuthorizedCustomersCount(authInfo);
            System.out.println("✅ 授权客户总数: " + totalCount);

            System.out.println("📋 查询授权客户基础信息（分页查询）...");

            List<UserProductCartDTO> authorizedUsers =
                    supplyusersMapper.getAuthorizedCustomers(authInfo, limit, offset);

            System.out.println("✅ 授权客户数据查询完成");
            System.out.println("📊 当前页获取到授权客户数据条数: " +
                    (authorizedUsers != null ? authorizedUsers.size() : "null"));

            // 构建最终的用户信息列表
            List<UserProductCartDTO> result = new ArrayList<>();

            // A null or empty page skips all batch work, and an empty list is returned.
            if (authorizedUsers != null && !authorizedUsers.isEmpty()) {
                // 1. 获取所有授权用户ID（去重）
                List<String> userIds = authorizedUsers.stream()
                        .map(UserProductCartDTO::getUserId)
                        .filter(Objects::nonNull)
                        .filter(userId -> !userId.trim().isEmpty())
                        .distinct()
                        .collect(Collectors.toList());

                // Null and blank ids are removed and duplicates collapsed, so each id is queried
                // once; for example ids "a", "a", " ", "b" become ["a", "b"].
                System.out.println("🔍 需要批量查询的授权用户数量: " + userIds.size());

                // 2. 批量查询相关信息
                Map<String, UsersManagements> managerMap = batchQueryManagers(userIds);
                // Three batch queries stand in for per-user queries. Each helper returns an empty
                // or partly filled map when its query fails, so the affected users simply end up
                // with empty contacts or products.
                Map<String, List<UsersMapper.ContactInfo>> contactsMap = batchQueryContacts(userIds);
                Map<String, List<UserProductCartDTO.ProductInfo>> productsMap = batchQueryProducts(userIds);

                // 3. 构建详细的用户信息
                System.out.println("🔄 开始处理 " + authorizedUsers.size() + " 条授权用户数据...");

                // The loop walks the original rows, not the deduplicated ids, so duplicate rows
                // are each built and receive the same product list object from productsMap; a row
                // with a blank id finds nothing in the maps.
                for (int i = 0; i < authorizedUsers.size(); i++) {
                    UserProductCartDTO user = authorizedUsers.get(i);
                    // A failure for one row is logged and that row is left out; the remaining rows
                    // are still processed.
                    try {
                        UserProductCartDTO fullUserInfo = buildSupplyUserInfoFromBatchData(
                                user, managerMap, contactsMap, productsMap);

                        // The builder returns null for rows whose type is not seller or both, and
                        // such rows are left out of the result.
                        if (fullUserInfo != null) {
                            result.add(fullUserInfo);

                            // 记录前3个用户的详细信息
                            if (i < 3) {
                                // The sample index is the row position, so rows dropped before
                                // index 3 leave fewer samples. The isPublicSeaCustomer call in
                                // this message also runs its own management lookups for each
                                // sampled row.
                                System.out.println("📝 授权客户样例 " + (i + 1) + ": " +
                                        "ID=" + fullUserInfo.getUserId() + ", " +
                                        "手机=" + fullUserInfo.getPhoneNumber() + ", " +
                                        "公司=" + fullUserInfo.getCompany() + ", " +
                                        "类型=" + fullUserInfo.getType() + ", " +
                                        "联系人数量=" + (fullUserInfo.getUsersContacts() != null ?
                                        fullUserInfo.getUsersContacts().size() : 0) + ", " +
                                        "产品数量=" + (fullUserInfo.getProducts() != null ?
                                        fullUserInfo.getProducts().size() : 0) + ", " +
                                        "是否公海池=" + isPublicSeaCustomer(fullUserInfo, authInfo));
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 构建用户 " + user.getUserId() + " 的详细信息时出错: " + e.getMessage());
                    }
                }
            }

            System.out.println("====================================================");
            System.out.println("🎉 数据获取完成（数据库权限过滤，采购端）");
            System.out.println("📊 返回记录数: " + result.size());
            System.out.println("====================================================");

            return result;
        } catch (Exception e) {
            System.err.println("❌ 获取授权客户信息失败: " + e.getMessage());
            e.printStackTrace();
            // throw e compiles without a throws clause because the try block can raise only
            // unchecked exceptions, so the caller receives the same RuntimeException after it has
            // been logged.
            throw e;
        }
    }

    // ==================== 客户权限判断方法 ====================

    /**
     * 判断客户是否对特定用户可见
     */
    private boolean hasPermissionToViewCustomer(UserProductCartDTO userInfo,
                                                ManagerAuthInfo authInfo) {

        // 1. 公海池客户：所有可见用户都可以查看
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            // When the customer is not public, hasUserManagerPermission denies it if no matching
            // manager record exists.
            return true;
        }
        // 2. 非公海池客户：只有存在匹配负责人的用户才可以查看
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    /**
     * 判断是否为公海池客户
     */
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo,
                                        ManagerAuthInfo authInfo) {

        // 1. 检查 level 是否在公海池列表中
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools",
                "organization-sea-pools",
                "department-sea-pools",
                "公海池"
        );

        // Set.of rejects null in contains, so a null level is checked first and counts as not
        // public.
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());
        // The level must match one entry exactly: "公海池" passes, but "Company-Sea-Pools" does not,
        // because Set.contains compares with equals and is case-sensitive.
        System.out.println("🔍 客户等级检查: " + userInfo.getLevel() + " → 是否公海池等级: " + isPublicSeaLevel);

        if (!isPublicSeaLevel) {
            return false;
        }

        String level = userInfo.getLevel();

        // 2. 公司公海池 / 老格式：只要没有负责人信息就可见
        if ("company-sea-pools".equals(level) || "公海池".equals(level)) {
            // The company pool and the older "公海池" label share one rule: visible only when
            // hasManagerAuthInfo reports no filled management record, whatever authInfo holds.
            // Because that helper returns false on a lookup failure, a failure makes these
            // customers visible.
            boolean result = !hasManagerAuthInfo(userInfo.getUserId());
            System.out.println("🏢 公司公海池检查结果: " + result);
            return result;
        }

        // 3. 组织公海池：必须有负责人且组织完全匹配
        if ("organization-sea-pools".equals(level)) {
            // 首先检查是否有负责人信息
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            // Without a management record that has some filled field, an organization-pool
            // customer is hidden from every viewer.
            if (!hasManager) {
                System.out.println("🏢 组织公海池：无负责人信息，不允许查看");
                return false;
            }

            // 有负责人信息时，检查组织是否匹配
            boolean sameOrganization = hasSameOrganization(userInfo.getUserId(), authInfo);
            System.out.println("🏢 组织公海池检查结果 - 有负责人: " + hasManager + ", 组织匹配: " + sameOrganization + " → 结果: " + sameOrganization);
            // Example: a record with organization "East" and a viewer with organization "East"
            // give true; a viewer with "West", or a blank organization on the record, gives false.
            // hasManagerAuthInfo and hasSameOrganization each run their own findByUserId, so this
            // branch queries the same record twice.
            return sameOrganization;
        }

        // 4. 部门公海池：必须有负责人且部门完全匹配
        if ("department-sea-pools".equals(level)) {
            // 首先检查是否有负责人信息
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            // The department pool follows the same shape as the organization pool, but
            // hasSameDepartment compares the record's managerdepartment with the viewer's.
            if (!hasManager) {
                System.out.println("🏢 部门公海池：无负责人信息，不允许查看");
                return false;
            }

            // 有负责人信息时，检查部门是否匹配
            boolean sameDepartment = hasSameDepartment(userInfo.getUserId(), authInfo);
            System.out.println("🏢 部门公海池检查结果 - 有负责人: " + hasManager + ", 部门匹配: " + sameDepartment + " → 结果: " + sameDepartment);
            return sameDepartment;
        }

        // Every level in the set is handled by one of the branches above, so this return is not
        // reached for a public-sea level.
        return false;
    }

    /**
     * 判断是否为公海池客户（基于负责人认证信息）- 公开方法
     */
    public boolean isPublicSeaCustomerPublic(UserProductCartDTO userInfo,
                                             ManagerAuthInfo authInfo) {
        // Public entry to the private check; callers get the same result, including its management
        // lookups and logging.
        return isPublicSeaCustomer(userInfo, authInfo);
    }

    /**
     * 检查用户是否有负责人认证信息
     */
    private boolean hasManagerAuthInfo(String userId) {
        // Any exception from the lookup or the field reads returns false, which
        // isPublicSeaCustomer reads as "no manager": company-pool customers then count as visible,
        // and organization or department pool customers as hidden.
        try {
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            // No record counts as no manager, and so does a record whose seven checked fields are
            // all null or blank.
            if (userManager == null) {
                return false;
            }

            // 检查是否有任何认证字段被填充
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
        try {
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }

            // The record side must hold text, and the viewer's value is compared with equals, so a
            // null or differently cased viewer organization fails. A null authInfo throws here and
            // is caught below as false.
            boolean sameOrganization = StringUtils.hasText(userManager.getOrganization()) &&
                    userManager.getOrganization().equals(authInfo.getOrganization());

            System.out.println("🏢 组织匹配检查: " + userManager.getOrganization() + " vs " +
                    authInfo.getOrganization() + " → " + sameOrganization);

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
        try {
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager == null) {
                return false;
            }

            // Same rule as the organization check, applied to managerdepartment: blank on the
            // record or unequal to the viewer's department gives false, and a null authInfo ends
            // in the catch as false.
            boolean sameDepartment = StringUtils.hasText(userManager.getManagerdepartment()) &&
                    userManager.getManagerdepartment().equals(authInfo.getManagerdepartment());

            System.out.println("🏢 部门匹配检查: " + userManager.getManagerdepartment() + " vs " +
                    authInfo.getManagerdepartment() + " → " + sameDepartment);

            return sameDepartment;
        } catch (Exception e) {
            System.err.println("❌ 检查部门信息失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查用户是否有匹配的负责人记录（非公海池客户权限判断）
     */
    private boolean hasUserManagerPermission(String userId,
                                             ManagerAuthInfo authInfo) {
        try {
            System.out.println("🔐 检查用户负责人权限，用户ID: " + userId);

            // 验证用户是否有匹配的负责人记录
            UsersManagements userManager = supplyUsersManagementsMapper
                    .findByUserIdAndAuthInfo(userId, authInfo);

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


    private boolean isManagerMatch(UsersManagements userManager,
                                   ManagerAuthInfo authInfo) {
        boolean match =
                (authInfo.getManagerId() == null ||
                        authInfo.getManagerId().equals(userManager.getManagerId())) &&
                        (authInfo.getManagercompany() == null ||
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
     * 根据用户ID获取公海池客户信息
     * 注意：此方法用于公海池客户查询，不检查负责人权限
     */
    public UserProductCartDTO getPublicSeaCustomerInfo(String userId) {
        // Unlike the other single-user lookups, blank input, a missing user and a non-supply type
        // all return null instead of throwing, so callers must check for null.
        if (!StringUtils.hasText(userId)) {
            System.out.println("⚠️ 用户ID为空");
            return null;
        }

        // 1. 调用SupplyUsersMapper获取用户基础信息
        UserProductCartDTO userInfo = supplyusersMapper.getUserBasicInfo(userId);
        if (userInfo == null) {
            System.out.println("⚠️ 用户不存在: " + userId);
            return null;
        }

        // 2. 检查用户类型（供应端只能处理 seller 和 both 类型）
        if (!"seller".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
            System.out.println("🚫 过滤掉非供应端客户: " + userId +
                    " (类型: " + userInfo.getType() + ")");
            return null;
        }

        // 3. 获取负责人信息（仅记录日志）
        try {
            // The management record is only logged; whether it exists, or whether the lookup
            // fails, has no effect on the returned data.
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);
            if (userManager != null) {
                System.out.println("✅ 获取到负责人信息: 负责人=" + userManager.getUserName() +
                        ", 组织=" + userManager.getOrganization() +
                        ", 部门=" + userManager.getManagerdepartment());
            } else {
                System.out.println("⚠️ 未找到负责人信息");
            }
        } catch (Exception e) {
            System.err.println("❌ 获取负责人信息失败: " + e.getMessage());
            // 继续处理，不影响主流程
        }

        // 4. 获取该用户的所有联系人信息
        try {
            // Contact handling matches getWechatCustomerByPhone: constructor fields plus the
            // contact id, with a null, empty or failing result leading to an empty list.
            List<SupplyUsersMapper.ContactInfo> contacts =
                    supplyusersMapper.getUserAllContacts(userId);

            if (contacts != null && !contacts.isEmpty()) {
                // 转换为UserProductCartDTO.UsersContacts列表
                List<UserProductCartDTO.UsersContacts> userContacts =
                        contacts.stream()
                                .map(contact -> {
                                    UserProductCartDTO.UsersContacts userContact =
                                            new UserProductCartDTO.UsersContacts(
                                                    contact.getWechat(),
                                                    contact.getAccount(),
                                                    contact.getAccountNumber(),
                                                    contact.getBank(),
                                                    contact.getAddress()
                                            );
                                    userContact.setContactId(contact.getContactId());
                                    return userContact;
                                })
                                .collect(Collectors.toList());
                userInfo.setUsersContacts(userContacts);
            } else {
                userInfo.setUsersContacts(Collections.emptyList());
            }
        } catch (Exception e) {
            System.err.println("❌ 获取用户联系人信息失败: " + e.getMessage());
            userInfo.setUsersContacts(Collections.emptyList());
        }

        // 5. 获取该用户的所有产品项信息
        try {
            List<SupplyUsersMapper.ProductInfo> products =
                    supplyusersMapper.getUserAllProducts(userId);

            // 添加详细的调试信息
            System.out.println("🔍 查询到的产品数据条数: " +
                    (products != null ? products.size() : 0));

            if (products != null && !products.isEmpty()) {
                List<UserProductCartDTO.ProductInfo> userProducts =
                        products.stream()
                                .map(item -> {
                                    // The same seven fields as in the phone lookup are copied, and
                                    // each converted item is also logged.
                                    UserProductCartDTO.ProductInfo product =
                                            new UserProductCartDTO.ProductInfo();

                                    product.setProductId(item.getProductId());
                                    product.setProductName(item.getProductName());
                                    product.setVariety(item.getVariety());
                                    product.setSpecification(item.getSpecification());
                                    product.setQuantity(item.getQuantity());
                                    product.setGrossWeight(item.getGrossWeight());
                                    product.setYolk(item.getYolk());

                                    // 调试输出
                                    System.out.println("📦 转换产品项: " +
                                            "ID=" + product.getProductId() + ", " +
                                            "产品=" + product.getProductName() + ", " +
                                            "规格=" + product.getSpecification());

                                    return product;
                                })
                                .collect(Collectors.toList());
                userInfo.setProducts(userProducts);
                System.out.println("✅ 成功设置产品数据，数量: " + userProducts.size());
            } else {
                // 如果没有产品数据，设置为空列表
                userInfo.setProducts(Collections.emptyList());
                System.out.println("⚠️ 产品数据为空");
            }

            // 重要：供应端设置cartItems为空列表
            userInfo.setCartItems(Collections.emptyList());

        } catch (Exception e) {
            // cartItems is set on both the success and the failure path of this block, so the
            // returned user carries an empty cart either way.
            System.err.println("❌ 获取产品信息失败: " + e.getMessage());
            e.printStackTrace();

            userInfo.setProducts(Collections.emptyList());
            userInfo.setCartItems(Collections.emptyList());
        }

        // 6. 添加最终日志
        System.out.println("🎯 最终返回的用户数据: products数量=" +
                (userInfo.getProducts() != null ? userInfo.getProducts().size() : "null") +
                ", contacts数量=" +
                (userInfo.getUsersContacts() != null ? userInfo.getUsersContacts().size() : "null"));

        // The returned DTO is the mapper's object, filled in place.
        return userInfo;
    }

    /**
     * 获取所有微信用户数据（无权限过滤，采购端）
     * 只显示采购端应该看到的数据：type="seller" 或 type="both"
     */
    public List<UserProductCartDTO> getAllCustomersWithoutFilter() {
        // Failures are handled differently from getAllCustomers: everything is caught and an empty
        // list is returned, so callers cannot tell an error apart from having no customers.
        try {
            System.out.println("====================================================");
            System.out.println("🚀 开始获取所有微信用户数据（无过滤，采购端）...");

            // 1. 查询用户基础信息
            System.out.println("📋 查询用户基础信息...");
            // No paging and no manager filter here: every basic user row returned by the mapper is
            // processed.
            List<UserProductCartDTO> allUsers = supplyusersMapper.getAllUserBasicInfo();
            System.out.println("✅ 基础用户数据查询完成");
            System.out.println("📊 获取到基础用户数据条数: " +
                    (allUsers != null ? allUsers.size() : "null"));

            // 2. 构建最终的用户信息列表
            List<UserProductCartDTO> result = new ArrayList<>();

            if (allUsers != null && !allUsers.isEmpty()) {
                // 2.1 获取所有用户ID（去重）
                List<String> userIds = allUsers.stream()
                        .map(UserProductCartDTO::getUserId)
                        .filter(Objects::nonNull)
                        .filter(userId -> !userId.trim().isEmpty())
                        .distinct()
                        .collect(Collectors.toList());

                System.out.println("🔍 需要批量查询的用户数量: " + userIds.size());

                // 2.2 批量查询相关信息
                Map<String, UsersManagements> managerMap = batchQueryManagers(userIds);
                // Ids are collected before the type filter, so the batch queries also fetch
                // managers, contacts and products for users that the loop later skips.
                Map<String, List<UsersMapper.ContactInfo>> contactsMap = batchQueryContacts(userIds);
                Map<String, List<UserProductCartDTO.ProductInfo>> productsMap = batchQueryProducts(userIds);

                // 2.3 构建详细的用户信息
                System.out.println("🔄 开始处理 " + allUsers.size() + " 条用户数据...");

                for (int i = 0; i < allUsers.size(); i++) {
                    UserProductCartDTO user = allUsers.get(i);
                    try {
                        // 重要：采购端只能处理 type="seller" 或 "both" 的用户
                        if (!"seller".equals(user.getType()) && !"both".equals(user.getType())) {
                            // A row skipped here never reaches the builder; the builder repeats
                            // the same type check for its other caller.
                            System.out.println("🚫 过滤掉非供应端客户: " + user.getUserId() +
                                    " (类型: " + user.getType() + ")");
                            continue;
                        }

                        UserProductCartDTO fullUserInfo = buildSupplyUserInfoFromBatchData(
                                user, managerMap, contactsMap, productsMap);

                        if (fullUserInfo != null) {
                            result.add(fullUserInfo);

                            // 记录前3个用户的详细信息
                            if (i < 3) {
                                System.out.println("📝 采购端客户样例 " + (i + 1) + ": " +
                                        "ID=" + fullUserInfo.getUserId() + ", " +
                                        "手机=" + fullUserInfo.getPhoneNumber() + ", " +
                                        "公司=" + fullUserInfo.getCompany() + ", " +
                                        "类型=" + fullUserInfo.getType() + ", " +
                                        "联系人数量=" + (fullUserInfo.getUsersContacts() != null ?
                                        fullUserInfo.getUsersContacts().size() : 0) + ", " +
                                        "产品数量=" + (fullUserInfo.getProducts() != null ?
                                        fullUserInfo.getProducts().size() : 0));
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 构建用户 " + user.getUserId() + " 的详细信息时出错: " + e.getMessage());
                    }
                }
            }

            System.out.println("====================================================");
            System.out.println("🎉 数据获取完成（无过滤，采购端）");
            System.out.println("📊 返回记录数: " + result.size());
            System.out.println("====================================================");

            return result;
        } catch (Exception e) {
            System.err.println("❌ 获取所有客户信息失败: " + e.getMessage());
            e.printStackTrace();
            // A fresh empty list is returned on any failure, including one from the base query.
            return new ArrayList<>();
        }
    }

    /**
     * 批量查询用户的管理人信息
     */
    private Map<String, UsersManagements> batchQueryManagers(List<String> userIds) {
        Map<String, UsersManagements> managerMap = new HashMap<>();

        // Null or empty ids return an empty map without calling the mapper.
        if (userIds == null || userIds.isEmpty()) {
            return managerMap;
        }

        try {
            List<UsersManagements> allManagers =
                    supplyUsersManagementsMapper.findByUserIds(userIds);

            // If the mapper returns null, this loop throws and the catch leaves the map empty.
            for (UsersManagements manager : allManagers) {
                if (manager.getUserId() != null) {
                    // One record is kept per user: when several records share a user id, the later
                    // one in the result replaces the earlier one.
                    managerMap.put(manager.getUserId(), manager);
                }
            }
            System.out.println("✅ 采购端批量查询负责人信息完成，共获取 " +
                    allManagers.size() + " 条记录");
        } catch (Exception e) {
            // The failure is only logged; the returned map holds whatever had been added before
            // the exception.
            System.err.println("❌ 采购端批量查询负责人信息失败: " + e.getMessage());
        }

        return managerMap;
    }

    /**
     * 批量查询用户的联系人信息
     */
    private Map<String, List<UsersMapper.ContactInfo>> batchQueryContacts(List<String> userIds) {
        Map<String, List<UsersMapper.ContactInfo>> contactsMap = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            return contactsMap;
        }

        try {
            // 使用 SupplyUsersMapper 批量查询
            List<UsersMapper.ContactInfo> allContacts =
                    supplyusersMapper.getUserContactsByUserIds(userIds);

            for (UsersMapper.ContactInfo contact : allContacts) {
                String userId = contact.getUserId();
                if (userId != null) {
                    // Contacts are grouped per user in the order the mapper returns them; for
                    // example rows (u1,c1), (u2,c2), (u1,c3) give u1 → [c1, c3] and u2 → [c2].
                    // Rows without a user id are dropped.
                    contactsMap.computeIfAbsent(userId, k -> new ArrayList<>())
                            .add(contact);
                }
            }

            System.out.println("✅ 采购端批量查询联系人信息完成，共获取 " +
                    allContacts.size() + " 条记录");
        } catch (Exception e) {
            System.err.println("❌ 采购端批量查询联系人信息失败: " + e.getMessage());
        }
        return contactsMap;
    }

    /**
     * 批量查询用户的产品信息
     */
    private Map<String, List<UserProductCartDTO.ProductInfo>> batchQueryProducts(List<String> userIds) {
        Map<String, List<UserProductCartDTO.ProductInfo>> productsMap = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            return productsMap;
        }

        try {
            // 使用 SupplyUsersMapper 批量查询
            List<UserProductCartDTO.ProductInfo> allProducts =
                    supplyusersMapper.getSellerProductsByUserIds(userIds);

            for (UserProductCartDTO.ProductInfo product : allProducts) {
                // Products are grouped by their sellerId, so a product lands with the user whose
                // id equals its seller id.
                String userId = product.getSellerId();
                if (userId != null) {
                    productsMap.computeIfAbsent(userId, k -> new ArrayList<>())
                            .add(product);
                }
            }

            System.out.println("✅ 批量查询产品信息完成，共获取 " +
                    allProducts.size() + " 条记录");
        } catch (Exception e) {
            // As with the other batch helpers, a failure is only logged, and the map keeps
            // whatever was grouped before it.
            System.err.println("❌ 批量查询产品信息失败: " + e.getMessage());
        }

        return productsMap;
    }

    /**
     * 从基础数据和批量查询结果构建完整的用户信息
     */
    private UserProductCartDTO buildSupplyUserInfoFromBatchData(
            UserProductCartDTO basicUserInfo,
            Map<String, UsersManagements> managerMap,
            Map<String, List<UsersMapper.ContactInfo>> contactsMap,
            Map<String, List<UserProductCartDTO.ProductInfo>> productsMap) {

        // A null userId makes every map lookup below miss, so such a user ends up with empty
        // contacts and products.
        String userId = basicUserInfo.getUserId();

        // 双重检查：采购端只能处理 type="seller" 或 "both" 的用户
        if (!"seller".equals(basicUserInfo.getType()) && !"both".equals(basicUserInfo.getType())) {
            // Rows that fail this check return null, and nothing on them is changed.
            System.out.println("🚫 过滤掉非供应端客户: " + userId + " (类型: " + basicUserInfo.getType() + ")");
            return null;
        }

        // 获取负责人信息（如果有），仅记录日志
        try {
            // Manager data is read only for logging; nothing from it is copied onto the DTO.
            UsersManagements userManager = managerMap.get(userId);
            if (userManager != null) {
                System.out.println("✅ 从批量Map中获取到负责人信息: 负责人=" +
                        userManager.getUserName() +
                        ", 组织=" + userManager.getOrganization() +
                        ", 部门=" + userManager.getManagerdepartment());
            }
        } catch (Exception e) {
            System.err.println("❌ 从Map获取负责人信息失败: " + e.getMessage());
        }

        // 设置联系人信息
        try {
            // Batch contacts are converted the same way as in the single-user lookups, so each
            // gets its contact id.
            List<UsersMapper.ContactInfo> contacts = contactsMap.get(userId);
            if (contacts != null && !contacts.isEmpty()) {
                // 转换为UserProductCartDTO.UsersContacts列表
                List<UserProductCartDTO.UsersContacts> userContacts =
                        contacts.stream()
                                .map(contact -> {
                                    UserProductCartDTO.UsersContacts userContact =
                                            new UserProductCartDTO.UsersContacts(
                                                    contact.getWechat(),
                                                    contact.getAccount(),
                                                    contact.getAccountNumber(),
                                                    contact.getBank(),
                                                    contact.getAddress()
                                            );
                                    userContact.setContactId(contact.getContactId());
                                    return userContact;
                                })
                                .collect(Collectors.toList());
                basicUserInfo.setUsersContacts(userContacts);
            } else {
                basicUserInfo.setUsersContacts(Collections.emptyList());
            }
        } catch (Exception e) {
            System.err.println("❌ 设置联系人信息失败: " + e.getMessage());
            basicUserInfo.setUsersContacts(Collections.emptyList());
        }

        // 设置产品信息
        try {
            List<UserProductCartDTO.ProductInfo> products = productsMap.get(userId);
            if (products != null && !products.isEmpty()) {
                // The list from the map is attached as is, not copied, so users that share an id
                // share the same list object.
                basicUserInfo.setProducts(products);
            } else {
                basicUserInfo.setProducts(Collections.emptyList());
            }
            // 重要：供应端设置cartItems为空列表
            basicUserInfo.setCartItems(Collections.emptyList());
        } catch (Exception e) {
            System.err.println("❌ 设置产品信息失败: " + e.getMessage());
            basicUserInfo.setProducts(Collections.emptyList());
            basicUserInfo.setCartItems(Collections.emptyList());
        }

        // The object passed in is returned after being filled in place.
        return basicUserInfo;
    }

    /**
     * 判断是否为公海池等级
     */
    private boolean isPublicSeaLevel(String level) {
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools",
                "organization-sea-pools",
                "department-sea-pools",
                "公海池"
        );
        boolean isPublicSeaLevel = publicSeaLevels.contains(level);
        System.out.println("🔍 等级检查: " + level + " → 是否公海池等级: " + isPublicSeaLevel);
        return isPublicSeaLevel;
    }
    /**
     * 获取客户产品信息
     */
    public List<UserProductCartDTO.ProductInfo> getCustomerProducts(String phoneNumber) {
        // Any exception, whether from the user lookup or the product query, is printed and turned
        // into an empty list rather than propagated.
        try {
            // 先获取用户信息
            UserProductCartDTO user = supplyusersMapper.selectByPhone(phoneNumber);
            // A user who is not found or is not seller or both gets an empty list, the same as a
            // supplier with no products; for a supplier, getSellerProducts' result is returned as
            // it is.
            if (user != null && ("seller".equals(user.getType()) || "both".equals(user.getType()))) {
                // 获取该供应商的所有产品
                return supplyusersMapper.getSellerProducts(user.getUserId());
            }
            return new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
