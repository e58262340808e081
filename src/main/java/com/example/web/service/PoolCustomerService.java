/*
 * Assembles buyer-side customer views (profile, contacts and cart items) from the user mappers and
 * decides whether a customer in a "sea pool" level is visible to a logged-in manager.
 * Single-customer lookups by phone or id make one query per data kind. The list methods first
 * fetch base rows, then load managers, contacts and cart items for all ids in three batch queries,
 * and merge them per user in buildUserInfoFromBatchData. Pool visibility depends on the customer's
 * level, on whether a manager record exists and on whether that record's organization or
 * department matches the caller's auth info. Diagnostics go to standard output and error, not a
 * logger.
 */
package com.example.web.service;

import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.UsersManagementsMapper;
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
 * 客户池专用服务
 * 只处理客户端（buyer和both类型）的客户和公海池客户业务逻辑
 * 过滤掉供应端（seller）客户
 */
@Service
public class PoolCustomerService {

    /**
     * Source of user base rows, contacts, cart items, seller products, and the authorized-customer
     * count and page used by getAllCustomers.
     */
    @Autowired
    private UsersMapper usersMapper;

    /**
     * Reads the manager assignment records for a user, either one user at a time or for a batch of
     * ids.
     */
    @Autowired
    private UsersManagementsMapper usersManagementsMapper;

    /**
     * 判断用户是否为公海池客户（供外部调用）
     */
    public boolean isPublicSeaCustomerPublic(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // Delegates to isPublicSeaCustomer so outside callers get the same level and manager
        // rules; each call makes one or two manager lookups, depending on the level.
        return isPublicSeaCustomer(userInfo, authInfo);
    }

    /**
     * 公海池客户专用查询方法 - 根据手机号获取微信用户信息
     */
    public UserProductCartDTO getWechatCustomerByPhone(String phoneNumber) {
        // hasText rejects null, empty and whitespace-only input, so a phone of "  " throws before
        // any query runs.
        if (!StringUtils.hasText(phoneNumber)) {
            throw new IllegalArgumentException("手机号不能为空");
        }

        // 1. 根据手机号查询用户基础信息（包括Demand和Spec字段）
        UserProductCartDTO userInfo = usersMapper.selectByPhone(phoneNumber);
        // A missing user is an exception here, while getPublicSeaCustomerInfo returns null for the
        // same case.
        if (userInfo == null) {
            throw new RuntimeException("未找到手机号对应的微信用户：" + phoneNumber);
        }

        System.out.println("获取到用户基础信息，用户ID: " + userInfo.getUserId() +
                ", 类型: " + userInfo.getType() +
                ", 公司: " + userInfo.getCompany() +
                ", 需求: " + userInfo.getDemand() +
                ", 规格: " + userInfo.getSpec());

        // 2. 按 userId 获取所有联系人
        try {
            // A failure while loading contacts is logged and swallowed, so the user is still
            // returned, with an empty contact list.
            List<UsersMapper.ContactInfo> allContacts = usersMapper.getUserAllContacts(userInfo.getUserId());
            if (allContacts != null && !allContacts.isEmpty()) {
                List<UserProductCartDTO.UsersContacts> userContacts = allContacts.stream()
                        .map(contact -> {
                            // Copies the wechat, account, account number, bank and address into
                            // the DTO contact through the constructor; the contact id is set after
                            // construction.
                            UserProductCartDTO.UsersContacts userContact = new UserProductCartDTO.UsersContacts(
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
                // The contact list is always set to a non-null list, so callers can iterate it
                // without a null check.
                userInfo.setUsersContacts(Collections.emptyList());
            }
            System.out.println("获取用户所有联系人信息，数量: " + (userInfo.getUsersContacts() != null ? userInfo.getUsersContacts().size() : 0));

        } catch (Exception e) {
            System.err.println("获取用户联系人信息失败: " + e.getMessage());
            userInfo.setUsersContacts(Collections.emptyList());
        }

        // 3. 客户端客户只需要获取购物车信息（购买产品），不获取供应产品和供应联系人
        if ("buyer".equals(userInfo.getType()) || "both".equals(userInfo.getType())) {
            // Only buyer and both types reach this block; a seller, or a null or unknown type,
            // keeps whatever cart and product fields selectByPhone filled in.
            try {
                // 客户端客户只获取购物车信息（购买产品）
                List<UsersMapper.CartItem> cartItems = usersMapper.getUserAllCartItems(userInfo.getUserId());
                if (cartItems != null && !cartItems.isEmpty()) {
                    List<UserProductCartDTO.CartItem> userCartItems = cartItems.stream()
                            .map(item -> {
                                UserProductCartDTO.CartItem cartItem = new UserProductCartDTO.CartItem();
                                cartItem.setCartItemId(item.getCartItemId());
                                cartItem.setProductId(item.getProductId());
                                cartItem.setProductName(item.getProductName());
                                cartItem.setSpecification(item.getSpecification());
                                cartItem.setQuantity(item.getQuantity());
                                cartItem.setGrossWeight(item.getGrossWeight());
                                cartItem.setYolk(item.getYolk());
                                return cartItem;
                            })
                            .collect(Collectors.toList());

                    // The list built from the mapper's cart rows replaces any cart data that
                    // selectByPhone set.
                    userInfo.setCartItems(userCartItems);
                } else {
                    userInfo.setCartItems(Collections.emptyList());
                }
                System.out.println("获取用户所有购物车项信息，数量: " + (userInfo.getCartItems() != null ? userInfo.getCartItems().size() : 0));

            } catch (Exception e) {
                System.err.println("获取购物车信息失败: " + e.getMessage());
                // A cart lookup failure leaves an empty cart, and products are still cleared on
                // the line after this catch.
                userInfo.setCartItems(Collections.emptyList());
            }
            // 客户端客户不需要供应产品信息
            userInfo.setProducts(Collections.emptyList());
        }
        // 供应端客户（seller）不设置购物车信息

        return userInfo;
    }

    /**
     * 获取客户详细信息（包括购物车）
     */
    public UserProductCartDTO getCustomerInfo(String userId) {
        // Blank ids throw before any query, the same way as the phone check above.
        if (!StringUtils.hasText(userId)) {
            throw new IllegalArgumentException("用户ID不能为空");
        }

        // 1. 获取用户基础信息
        UserProductCartDTO userInfo = usersMapper.getUserBasicInfo(userId);
        if (userInfo == null) {
            throw new RuntimeException("用户不存在: " + userId);
        }

        // 2. 根据客户类型获取不同的数据
        if ("seller".equals(userInfo.getType())) {
            // 供应商：获取产品信息
            List<UserProductCartDTO.ProductInfo> products = usersMapper.getSellerProducts(userId);
            // Sellers get their products and an empty cart; the else branch covers buyer, both,
            // and any other or null type.
            userInfo.setProducts(products != null ? products : Collections.emptyList());
            userInfo.setCartItems(Collections.emptyList());
        } else {
            // 采购商/买卖双方：获取购物车信息
            List<UserProductCartDTO.CartItem> cartItems = usersMapper.getBuyerCartItems(userId);
            // Exceptions from the product or cart queries are not caught in this method and reach
            // the caller, unlike the contact lookup below.
            userInfo.setCartItems(cartItems != null ? cartItems : Collections.emptyList());
            userInfo.setProducts(Collections.emptyList());
        }

        // 3. 获取用户联系人信息
        try {
            // getUserContacts already returns DTO contacts, so no mapping step is needed here,
            // unlike getUserAllContacts in the other methods.
            List<UserProductCartDTO.UsersContacts> contacts = usersMapper.getUserContacts(userId);
            // 始终返回列表，空时为空列表
            userInfo.setUsersContacts(contacts != null ? contacts : Collections.emptyList());
        } catch (Exception e) {
            System.err.println("获取用户联系人信息失败: " + e.getMessage());
            // 出错时也返回空列表
            userInfo.setUsersContacts(Collections.emptyList());
        }

        return userInfo;
    }

    /**
     * 查询所有微信用户信息 - 基于数据库权限过滤
     */
    public List<UserProductCartDTO> getAllCustomers(ManagerAuthInfo authInfo) {
        // Whether a customer is authorized is decided by the mapper queries from authInfo; this
        // method only merges the batch data and drops non-buyer types.
        try {
            System.out.println("====================================================");
            System.out.println("🚀 开始获取所有微信用户数据（数据库权限过滤，销售端）...");

            // 1. 分页查询参数：只取第一页
            int limit = 100; // 每页100条
            // Only the first page of up to 100 authorized customers is fetched; totalCount is
            // logged and never used to fetch more pages.
            int offset = 0;
            
            // 先查询总数
            System.out.println("📊 查询授权客户总数...");
            // The count query runs first, so a failure there aborts the whole call through the
            // rethrowing catch below.
            int totalCount = usersMapper.getAuthorizedCustomersCount(authInfo);
            System.out.println("✅ 授权客户总数: " + totalCount);
            
            System.out.println("📋 查询授权客户基础信息（分页查询）...");
            // 从数据库查询有授权的客户
            List<UserProductCartDTO> authorizedUsers = usersMapper.getAuthorizedCustomers(authInfo, limit, offset);
            System.out.println("✅ 授权客户数据查询完成");
            System.out.println("📊 当前页获取到授权客户数据条数: " + 
                    (authorizedUsers != null ? authorizedUsers.size() : "null"));

            // Holds only users that survive the type filter in buildUserInfoFromBatchData, so its
            // size can be smaller than the page.
            List<UserProductCartDTO> result = new ArrayList<>();

            if (authorizedUsers != null && !authorizedUsers.isEmpty()) {
                // 2. 获取所有用户ID
                List<String> userIds = authorizedUsers.stream()
                        .map(UserProductCartDTO::getUserId)
                        .filter(Objects::nonNull)
                        .filter(userId -> !userId.trim().isEmpty())
                        .distinct()
                        .collect(Collectors.toList());

                // The id list drops null and blank ids and removes duplicates; for example, ["u1",
                // " ", "u1", null] becomes ["u1"]. Users whose id was dropped still go through the
                // build step and end up with empty contacts and cart.
                System.out.println("🔍 需要批量查询的用户数量: " + userIds.size());

                // 3. 批量查询相关数据
                Map<String, UsersManagements> managerMap = batchQueryManagers(userIds);
                // Each batch query is one round trip for the whole page. A failure in one batch
                // leaves only that map empty or partly filled and does not stop the other two.
                Map<String, List<UsersMapper.ContactInfo>> contactsMap = batchQueryContacts(userIds);
                Map<String, List<UsersMapper.CartItem>> cartItemsMap = batchQueryCartItems(userIds);

                // 4. 组装完整的用户信息
                System.out.println("🔄 开始处理 " + authorizedUsers.size() + " 条授权用户数据...");

                // The index follows the source list, so if early users are filtered out, fewer
                // than three samples are printed.
                for (int i = 0; i < authorizedUsers.size(); i++) {
                    UserProductCartDTO user = authorizedUsers.get(i);
                    try {
                        // The build step fills in and returns the same DTO that was passed in; it
                        // returns null for types other than buyer and both, and those users are
                        // skipped.
                        UserProductCartDTO fullUserInfo = buildUserInfoFromBatchData(user,
                                managerMap, contactsMap, cartItemsMap);

                        if (fullUserInfo != null) {
                            result.add(fullUserInfo);

                            // 前3个用户打印调试信息
                            if (i < 3) {
                                System.out.println("📝 授权客户样例 " + (i+1) + ": ID=" + fullUserInfo.getUserId() +
                                        ", 手机=" + fullUserInfo.getPhoneNumber() +
                                        ", 公司=" + fullUserInfo.getCompany() +
                                        ", 联系人数量=" + (fullUserInfo.getUsersContacts() != null ? fullUserInfo.getUsersContacts().size() : 0) +
                                        ", 购物车数量=" + (fullUserInfo.getCartItems() != null ? fullUserInfo.getCartItems().size() : 0));
                            }
                        }
                    } catch (Exception e) {
                        // An error while building one user drops only that user, and the loop
                        // continues with the next one.
                        System.err.println("❌ 构建用户 " + user.getUserId() + " 的详细信息时出错: " + e.getMessage());
                    }
                }
            }

            System.out.println("====================================================");
            System.out.println("🎉 数据获取完成（数据库权限过滤，销售端）");
            System.out.println("📊 返回记录数: " + result.size());
            System.out.println("====================================================");

            return result;

        } catch (Exception e) {
            // Any failure, including in the count query, is logged and rethrown, so the caller
            // can tell an error from having no customers.
            System.err.println("❌ 获取授权客户信息失败: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 检查是否有权限查看指定客户
     */
    private boolean hasPermissionToViewCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 1. 检查是否为公海池客户
        if (isPublicSeaCustomer(userInfo, authInfo)) {
            // A customer at a visible pool level passes without any manager match; otherwise the
            // mapper must return a manager record that matches authInfo.
            return true; // 公海池客户允许查看
        }

        // 2. 检查是否有对应负责人的权限
        return hasUserManagerPermission(userInfo.getUserId(), authInfo);
    }

    /**
     * 判断是否为公海池客户
     */
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // 检查用户等级是否为公海池等级
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools", "organization-sea-pools", "department-sea-pools", "公海池"
        );

        // Set.of collections reject null in contains, so a null level is checked first and counts
        // as not public.
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());
        System.out.println("🔍 PoolCustomerService - 客户等级检查: " + userInfo.getLevel() +
                " → 是否公海池等级: " + isPublicSeaLevel);

        // Any level outside the four pool levels, including null, is not a pool customer, whatever
        // its manager records say.
        if (!isPublicSeaLevel) {
            return false;
        }

        // 检查负责人信息，根据等级区分不同的处理逻辑
        String level = userInfo.getLevel();

        // 公司公海池：无负责人信息即可归为自己公司
        if ("company-sea-pools".equals(level) || "公海池".equals(level)) {
            // Company-level pools (and the plain "公海池" level) are visible only when there is no
            // manager record, or the record has all seven fields blank. A lookup error is also
            // read as having no manager, so the customer counts as visible.
            boolean result = !hasManagerAuthInfo(userInfo.getUserId());
            System.out.println("🏢 公司公海池检查结果: " + result);
            return result;
        }

        // 组织公海池：需要有负责人信息，且联系人的负责人组织与登录人组织一致
        if ("organization-sea-pools".equals(level)) {
            // Organization pools need manager info first. This makes two separate findByUserId
            // lookups for the same user: one here and one in hasSameOrganization.
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            if (!hasManager) {
                System.out.println("🏢 组织公海池：无负责人信息，不允许查看");
                return false; // 没有负责人信息，不允许查看
            }

            boolean sameOrganization = hasSameOrganization(userInfo.getUserId(), authInfo);
            System.out.println("🏢 组织公海池检查结果 - 有负责人: " + hasManager + ", 组织匹配: " + sameOrganization +
                    " → 结果: " + sameOrganization);
            // The result equals the organization match, since hasManager is already known to be
            // true at this point.
            return sameOrganization;
        }

        // 部门公海池：需要有负责人信息，且联系人的负责人部门与登录人部门一致
        if ("department-sea-pools".equals(level)) {
            // Department pools follow the same two-step rule as organization pools, but compare
            // the manager department.
            boolean hasManager = hasManagerAuthInfo(userInfo.getUserId());
            if (!hasManager) {
                System.out.println("🏢 部门公海池：无负责人信息，不允许查看");
                return false; // 没有负责人信息，不允许查看
            }

            boolean sameDepartment = hasSameDepartment(userInfo.getUserId(), authInfo);
            System.out.println("🏢 部门公海池检查结果 - 有负责人: " + hasManager + ", 部门匹配: " + sameDepartment +
                    " → 结果: " + sameDepartment);
            return sameDepartment;
        }

        // This line is reached only if the level set gains a value that has no branch above.
        return false;
    }

    /**
     * 检查是否有负责人认证信息（用于公海池判断）
     */
    private boolean hasManagerAuthInfo(String userId) {
        // Returns true when any one of the seven fields is non-blank; for example, a record with
        // only an assistant name counts as having manager info.
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);

            // A user with no manager record has no manager info.
            if (userManager == null) {
                return false;
            }

            // 检查是否有任何负责人认证信息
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
            // A lookup error is read as having no manager info, which the caller then treats as a
            // company-pool customer being visible.
            return false;
        }
    }

    /**
     * 检查联系人的负责人组织是否与登录人组织一致
     */
    private boolean hasSameOrganization(String userId, ManagerAuthInfo authInfo) {
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);

            if (userManager == null) {
                return false;
            }

            // A blank manager organization never matches, even when the caller's organization is
            // also blank; a null caller organization makes equals return false.
            boolean sameOrganization = StringUtils.hasText(userManager.getOrganization()) &&
                    userManager.getOrganization().equals(authInfo.getOrganization());

            System.out.println("🏢 组织匹配检查: " + userManager.getOrganization() +
                    " vs " + authInfo.getOrganization() + " → " + sameOrganization);
            return sameOrganization;

        } catch (Exception e) {
            System.err.println("❌ 检查组织信息失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查联系人的负责人部门是否与登录人部门一致
     */
    private boolean hasSameDepartment(String userId, ManagerAuthInfo authInfo) {
        try {
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);

            if (userManager == null) {
                return false;
            }

            // A blank manager department never matches. A null authInfo throws inside the try and
            // is caught, giving false.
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
     * 检查用户是否有对应负责人的权限
     */
    private boolean hasUserManagerPermission(String userId, ManagerAuthInfo authInfo) {
        // Matching against the caller's company, department, organization, role and user name is
        // done by the mapper query; any record it returns grants access.
        try {
            System.out.println("🔐 检查用户负责人权限，用户ID: " + userId);

            // 查询与登录人权限匹配的负责人配置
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
            // A lookup error denies access instead of letting it through.
            System.err.println("❌ 检查用户负责人权限失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查登录用户的权限信息与用户负责人配置是否匹配
     */
    private boolean isManagerMatch(UsersManagements userManager, ManagerAuthInfo authInfo) {
        // Each null field in authInfo acts as a wildcard. For example, auth info with only
        // organization "A" set matches any record whose organization is "A", whatever its company,
        // department, role and user name.
        boolean match = (authInfo.getManagercompany() == null || authInfo.getManagercompany().equals(userManager.getManagercompany()))
                && (authInfo.getManagerdepartment() == null || authInfo.getManagerdepartment().equals(userManager.getManagerdepartment()))
                && (authInfo.getOrganization() == null || authInfo.getOrganization().equals(userManager.getOrganization()))
                && (authInfo.getRole() == null || authInfo.getRole().equals(userManager.getRole()))
                && (authInfo.getUserName() == null || authInfo.getUserName().equals(userManager.getUserName()));

        System.out.println("🔐 用户负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    /**
     * 获取公海池客户完整信息 - 只允许客户端客户，不允许供应端客户
     */
    public UserProductCartDTO getPublicSeaCustomerInfo(String userId) {
        // Blank ids, missing users and non-buyer types all return null instead of throwing, so
        // callers must check for null.
        if (!StringUtils.hasText(userId)) {
            System.out.println("⚠️ 用户ID为空");
            return null;
        }

        // 1. 获取用户基础信息
        UserProductCartDTO userInfo = usersMapper.getUserBasicInfo(userId);
        if (userInfo == null) {
            System.out.println("⚠️ 用户不存在: " + userId);
            return null;
        }

        // 2. 检查用户类型 - 只允许客户端客户（buyer, both）
        if (!"buyer".equals(userInfo.getType()) && !"both".equals(userInfo.getType())) {
            // Sellers and any other or null type are rejected, so this method never returns
            // supplier data.
            System.out.println("🚫 过滤掉非客户端客户: " + userId + " (类型: " + userInfo.getType() + ")");
            return null;
        }

        // 3. 获取用户负责人信息（仅用于日志）
        try {
            // The manager record is only logged; a missing record or a lookup failure does not
            // change the result.
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);
            if (userManager != null) {
                System.out.println("✅ 获取到负责人信息: 负责人=" + userManager.getUserName() +
                        ", 组织=" + userManager.getOrganization() +
                        ", 部门=" + userManager.getManagerdepartment());
            } else {
                System.out.println("⚠️ 未找到负责人信息");
            }
        } catch (Exception e) {
            System.err.println("❌ 获取负责人信息失败: " + e.getMessage());
        }

        // 4. 获取用户所有联系人信息（客户端客户也有联系人）
        try {
            // Contacts are mapped the same way as in getWechatCustomerByPhone; a failure leaves an
            // empty list.
            List<UsersMapper.ContactInfo> contacts = usersMapper.getUserAllContacts(userId);

            if (contacts != null && !contacts.isEmpty()) {
                List<UserProductCartDTO.UsersContacts> userContacts = contacts.stream()
                        .map(contact -> {
                            UserProductCartDTO.UsersContacts userContact = new UserProductCartDTO.UsersContacts(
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

        // 5. 客户端客户只有购物车信息（购买产品），没有供应产品
        try {
            // The cart rows come from getUserAllCartItems, not from getBuyerCartItems, which
            // getCustomerInfo uses.
            List<UsersMapper.CartItem> cartItems = usersMapper.getUserAllCartItems(userId);
            System.out.println("🔍 查询到的购物车数据条数: " + (cartItems != null ? cartItems.size() : 0));

            if (cartItems != null && !cartItems.isEmpty()) {
                List<UserProductCartDTO.CartItem> userCartItems = cartItems.stream()
                        .map(item -> {
                            UserProductCartDTO.CartItem cartItem = new UserProductCartDTO.CartItem();
                            cartItem.setCartItemId(item.getCartItemId());
                            cartItem.setProductId(item.getProductId());
                            cartItem.setProductName(item.getProductName());
                            cartItem.setSpecification(item.getSpecification());
                            cartItem.setQuantity(item.getQuantity());
                            cartItem.setGrossWeight(item.getGrossWeight());
                            cartItem.setYolk(item.getYolk());
                            // Logs each converted item, so output grows with the size of the cart.
                            System.out.println("📦 转换购物车项: ID=" + cartItem.getCartItemId() +
                                    ", 产品=" + cartItem.getProductName() +
                                    ", 规格=" + cartItem.getSpecification());
                            return cartItem;
                        })
                        .collect(Collectors.toList());

                userInfo.setCartItems(userCartItems);
                System.out.println("✅ 成功设置购物车数据，数量: " + userCartItems.size());
            } else {
                userInfo.setCartItems(Collections.emptyList());
                System.out.println("⚠️ 购物车数据为空");
            }

            // 客户端客户不需要供应产品信息
            userInfo.setProducts(Collections.emptyList());

        } catch (Exception e) {
            // On failure both cart and products are reset to empty lists, so neither field is left
            // unset.
            System.err.println("❌ 获取购物车信息失败: " + e.getMessage());
            e.printStackTrace();
            userInfo.setCartItems(Collections.emptyList());
            userInfo.setProducts(Collections.emptyList());
        }

        // 添加调试信息
        System.out.println("🎯 最终返回的用户数据: cartItems数量=" +
                (userInfo.getCartItems() != null ? userInfo.getCartItems().size() : "null") +
                ", contacts数量=" +
                (userInfo.getUsersContacts() != null ? userInfo.getUsersContacts().size() : "null"));

        return userInfo;
    }

    /**
     * 查询所有微信用户信息（无权限过滤）
     */
    public List<UserProductCartDTO> getAllCustomersWithoutFilter() {
        // Unlike getAllCustomers, this reads every user with no authorization filter and no
        // paging.
        try {
            System.out.println("====================================================");
            System.out.println("🚀 开始获取所有微信用户数据（无过滤，销售端）...");

            // 1. 查询所有基础用户信息
            System.out.println("📋 查询用户基础信息...");
            // All base rows are loaded in a single query, so memory use and log volume grow with
            // the whole user table.
            List<UserProductCartDTO> allUsers = usersMapper.getAllUserBasicInfo();
            System.out.println("✅ 基础用户数据查询完成");
            System.out.println("📊 获取到基础用户数据条数: " +
                    (allUsers != null ? allUsers.size() : "null"));

            List<UserProductCartDTO> result = new ArrayList<>();

            if (allUsers != null && !allUsers.isEmpty()) {
                // 2. 获取所有用户ID
                List<String> userIds = allUsers.stream()
                        .map(UserProductCartDTO::getUserId)
                        .filter(Objects::nonNull)
                        .filter(userId -> !userId.trim().isEmpty())
                        .distinct()
                        .collect(Collectors.toList());

                System.out.println("🔍 需要批量查询的用户数量: " + userIds.size());

                // 3. 批量查询相关数据
                Map<String, UsersManagements> managerMap = batchQueryManagers(userIds);
                Map<String, List<UsersMapper.ContactInfo>> contactsMap = batchQueryContacts(userIds);
                Map<String, List<UsersMapper.CartItem>> cartItemsMap = batchQueryCartItems(userIds);

                // 4. 组装完整的用户信息
                System.out.println("🔄 开始处理 " + allUsers.size() + " 条用户数据...");

                // Non-buyer types are skipped here before the build step, which checks the type
                // again; either check alone would drop them.
                for (int i = 0; i < allUsers.size(); i++) {
                    UserProductCartDTO user = allUsers.get(i);
                    try {
                        // 只保留 buyer 和 both 类型的客户
                        if (!"buyer".equals(user.getType()) && !"both".equals(user.getType())) {
                            System.out.println("🚫 过滤掉非供应端客户: " + user.getUserId() + " (类型: " + user.getType() + ")");
                            continue;
                        }

                        UserProductCartDTO fullUserInfo = buildUserInfoFromBatchData(user,
                                managerMap, contactsMap, cartItemsMap);

                        if (fullUserInfo != null) {
                            result.add(fullUserInfo);

                            // 前3个用户打印调试信息
                            if (i < 3) {
                                System.out.println("📝 客户样例 " + (i+1) + ": ID=" + fullUserInfo.getUserId() +
                                        ", 手机=" + fullUserInfo.getPhoneNumber() +
                                        ", 公司=" + fullUserInfo.getCompany() +
                                        ", 联系人数量=" + (fullUserInfo.getUsersContacts() != null ? fullUserInfo.getUsersContacts().size() : 0) +
                                        ", 购物车数量=" + (fullUserInfo.getCartItems() != null ? fullUserInfo.getCartItems().size() : 0));
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 构建用户 " + user.getUserId() + " 的详细信息时出错: " + e.getMessage());
                    }
                }
            }

            System.out.println("====================================================");
            System.out.println("🎉 数据获取完成（无过滤，销售端）");
            System.out.println("📊 返回记录数: " + result.size());
            System.out.println("====================================================");

            return result;

        } catch (Exception e) {
            System.err.println("❌ 获取所有客户信息失败: " + e.getMessage());
            e.printStackTrace();
            // A failure returns an empty list, so callers can't tell an error from having no
            // customers; getAllCustomers rethrows instead.
            return new ArrayList<>();
        }
    }

    /**
     * 批量查询负责人信息
     */
    private Map<String, UsersManagements> batchQueryManagers(List<String> userIds) {
        // If the mapper returns two records for one user, the later one overwrites the earlier one
        // in the map.
        Map<String, UsersManagements> managerMap = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            return managerMap;
        }

        try {
            List<UsersManagements> allManagers = usersManagementsMapper.findByUserIds(userIds);
            // If an exception is thrown partway through the loop, the entries already put stay in
            // the returned map.
            for (UsersManagements manager : allManagers) {
                if (manager.getUserId() != null) {
                    managerMap.put(manager.getUserId(), manager);
                }
            }

            System.out.println("✅ 批量查询负责人信息完成，共获取 " + allManagers.size() + " 条记录");
        } catch (Exception e) {
            System.err.println("❌ 批量查询负责人信息失败: " + e.getMessage());
        }

        return managerMap;
    }

    /**
     * 批量查询联系人信息
     */
    private Map<String, List<UsersMapper.ContactInfo>> batchQueryContacts(List<String> userIds) {
        // Groups contacts by user id in the order the query returns them; rows with a null user id
        // are dropped.
        Map<String, List<UsersMapper.ContactInfo>> contactsMap = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            return contactsMap;
        }

        try {
            List<UsersMapper.ContactInfo> allContacts = usersMapper.getUserContactsByUserIds(userIds);
            for (UsersMapper.ContactInfo contact : allContacts) {
                String userId = contact.getUserId();
                if (userId != null) {
                    // computeIfAbsent creates the list on a user's first contact, so users with no
                    // contacts have no key and map to null on lookup.
                    contactsMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(contact);
                }
            }

            System.out.println("✅ 批量查询联系人信息完成，共获取 " + allContacts.size() + " 条记录，涉及 " + contactsMap.size() + " 个用户");
        } catch (Exception e) {
            System.err.println("❌ 批量查询联系人信息失败: " + e.getMessage());
        }

        return contactsMap;
    }

    /**
     * 批量查询购物车信息
     */
    private Map<String, List<UsersMapper.CartItem>> batchQueryCartItems(List<String> userIds) {
        // Same grouping as for contacts: cart rows are keyed by user id, and rows with a null id
        // are dropped.
        Map<String, List<UsersMapper.CartItem>> cartItemsMap = new HashMap<>();

        if (userIds == null || userIds.isEmpty()) {
            return cartItemsMap;
        }

        try {
            List<UsersMapper.CartItem> allCartItems = usersMapper.getCartItemsByUserIds(userIds);
            for (UsersMapper.CartItem cartItem : allCartItems) {
                String userId = cartItem.getUserId();
                if (userId != null) {
                    cartItemsMap.computeIfAbsent(userId, k -> new ArrayList<>()).add(cartItem);
                }
            }

            System.out.println("✅ 批量查询购物车信息完成，共获取 " + allCartItems.size() + " 条记录，涉及 " + cartItemsMap.size() + " 个用户");
        } catch (Exception e) {
            System.err.println("❌ 批量查询购物车信息失败: " + e.getMessage());
        }

        return cartItemsMap;
    }

    /**
     * 从批量查询的数据构建完整的用户信息
     */
    private UserProductCartDTO buildUserInfoFromBatchData(UserProductCartDTO basicUserInfo,
                                                          Map<String, UsersManagements> managerMap,
                                                          Map<String, List<UsersMapper.ContactInfo>> contactsMap,
                                                          Map<String, List<UsersMapper.CartItem>> cartItemsMap) {
        // A null or blank id was left out of the batch queries, so the map lookups below find
        // nothing and the user gets empty lists.
        String userId = basicUserInfo.getUserId();

        // 只保留 buyer 和 both 类型的客户
        if (!"buyer".equals(basicUserInfo.getType()) && !"both".equals(basicUserInfo.getType())) {
            // Returning null tells the caller to skip this user.
            System.out.println("🚫 过滤掉非客户端客户: " + userId + " (类型: " + basicUserInfo.getType() + ")");
            return null;
        }

        // 3. 获取用户负责人信息（仅用于日志）
        try {
            // The manager entry is read only for logging and has no effect on the returned data.
            UsersManagements userManager = managerMap.get(userId);
            if (userManager != null) {
                System.out.println("✅ 从批量Map中获取到负责人信息: 负责人=" + userManager.getUserName() +
                        ", 组织=" + userManager.getOrganization() +
                        ", 部门=" + userManager.getManagerdepartment());
            } else {
                System.out.println("⚠️ 未在批量Map中找到负责人信息，用户ID: " + userId);
            }
        } catch (Exception e) {
            System.err.println("❌ 从Map获取负责人信息失败: " + e.getMessage());
        }

        // 4. 设置联系人信息
        try {
            // A user with no key in the map gets an empty contact list, not null.
            List<UsersMapper.ContactInfo> contacts = contactsMap.get(userId);
            if (contacts != null && !contacts.isEmpty()) {
                List<UserProductCartDTO.UsersContacts> userContacts = contacts.stream()
                        .map(contact -> {
                            UserProductCartDTO.UsersContacts userContact = new UserProductCartDTO.UsersContacts(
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
                System.out.println("✅ 成功设置联系人数据，数量: " + userContacts.size() + "，用户ID: " + userId);
            } else {
                basicUserInfo.setUsersContacts(Collections.emptyList());
                System.out.println("⚠️ 未找到联系人信息，用户ID: " + userId);
            }
        } catch (Exception e) {
            System.err.println("❌ 设置联系人信息失败: " + e.getMessage());
            basicUserInfo.setUsersContacts(Collections.emptyList());
        }

        // 5. 设置购物车信息
        try {
            // Cart rows are mapped the same way as in the single-user methods; the product list is
            // always cleared for this view.
            List<UsersMapper.CartItem> cartItems = cartItemsMap.get(userId);

            if (cartItems != null && !cartItems.isEmpty()) {
                List<UserProductCartDTO.CartItem> userCartItems = cartItems.stream()
                        .map(item -> {
                            UserProductCartDTO.CartItem cartItem = new UserProductCartDTO.CartItem();
                            cartItem.setCartItemId(item.getCartItemId());
                            cartItem.setProductId(item.getProductId());
                            cartItem.setProductName(item.getProductName());
                            cartItem.setSpecification(item.getSpecification());
                            cartItem.setQuantity(item.getQuantity());
                            cartItem.setGrossWeight(item.getGrossWeight());
                            cartItem.setYolk(item.getYolk());
                            return cartItem;
                        })
                        .collect(Collectors.toList());

                basicUserInfo.setCartItems(userCartItems);
                System.out.println("✅ 成功设置购物车数据，数量: " + userCartItems.size() + "，用户ID: " + userId);
            } else {
                basicUserInfo.setCartItems(Collections.emptyList());
                System.out.println("⚠️ 购物车数据为空，用户ID: " + userId);
            }

            // 销售端不获取供应产品信息
            basicUserInfo.setProducts(Collections.emptyList());

        } catch (Exception e) {
            System.err.println("❌ 设置购物车信息失败: " + e.getMessage());
            basicUserInfo.setCartItems(Collections.emptyList());
            basicUserInfo.setProducts(Collections.emptyList());
        }

        // Returns the same instance that was passed in, now with contacts, cart and products
        // filled in.
        return basicUserInfo;
    }

    /**
     * 判断是否为公海池等级（辅助方法）
     */
    private boolean isPublicSeaLevel(String level) {
        // The check is an exact, case-sensitive match, so a level such as "Company-Sea-Pools" is
        // not treated as a pool level.
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools", "organization-sea-pools", "department-sea-pools", "公海池"
        );
        // These are the same four levels as the inline set in isPublicSeaCustomer, so the two
        // lists must be changed together. A null level throws here.
        boolean isPublicSeaLevel = publicSeaLevels.contains(level);
        System.out.println("🔍 等级检查: " + level + " → 是否公海池等级: " + isPublicSeaLevel);
        return isPublicSeaLevel;
    }

    /**
     * 获取用户商品列表
     */
    public List<UserProductCartDTO.ProductInfo> getCustomerProducts(String phoneNumber) {
        // Looks up the user by phone without a blank check; only buyer and both types reach the
        // product query. A missing user, any other type, or any exception gives a new empty list.
        try {
            UserProductCartDTO user = usersMapper.selectByPhone(phoneNumber);
            if (user != null && ("buyer".equals(user.getType()) || "both".equals(user.getType()))) {
                return usersMapper.getSellerProducts(user.getUserId());
            }
            return new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

}
