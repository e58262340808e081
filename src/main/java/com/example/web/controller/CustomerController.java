/*
 * Serves the sales-side customer endpoints under /pool: look up a customer by id or by phone
 * number, and update a customer in one of two data sources, named wechat and default. Each handler
 * first turns the Authorization header into a ManagerAuthInfo through
 * getManagerAuthInfoFromRequest, which accepts only sales departments, and answers 401 when that
 * yields null. A lookup by id tries the wechat source first and returns that record if it is
 * public-sea or the caller has permission; otherwise it falls back to the default source. Wechat
 * records are reshaped into UnifiedCustomerDTO by convertToUnifiedDTOForPublicSea and its helpers.
 * Updates normalise the customer type so that only buyer or both pass, and the general update may
 * switch a claimed default source to wechat before dispatching.
 */
package com.example.web.controller;

import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.UsersManagementsMapper;
import com.example.web.service.CustomerService;
import com.example.web.service.LoginService;
import com.example.web.service.PoolCustomerService;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Every handler builds its own HashMap response, so no response state is shared between requests.
 * The injected services are the only collaborators the handlers share, and every body carries a
 * success flag plus either data or message.
 */
@RestController
@RequestMapping("/pool")
@CrossOrigin(origins = "*")
public class CustomerController {

    /**
     * Handles permission checks on wechat records, default-source lookups by id or phone, the
     * default existence check and both kinds of update.
     */
    @Autowired
    private CustomerService customerService;

    /**
     * Reads wechat-source records by user id or by phone, and decides whether a record counts as
     * public-sea for the current manager.
     */
    @Autowired
    private PoolCustomerService poolCustomerService;

    /**
     * Looked up by user id to fill the manager block of a wechat customer. A miss or an exception
     * leaves those fields as empty strings.
     */
    @Autowired
    private UsersManagementsMapper usersManagementsMapper;

    /**
     * Resolves the Authorization header into the attribute map stored at login, which
     * getManagerAuthInfoFromRequest reads. A null result means the caller is not logged in or the
     * token is invalid.
     */
    @Autowired
    private LoginService loginService;

    /**
     * 根据ID查询客户 - 返回统一数据结构
     * 支持双数据源：优先wechat，找不到或无权限则查default
     */
    @GetMapping("/customers/{id}")
    public ResponseEntity<Map<String, Object>> getById(@PathVariable String id, HttpServletRequest request) {
        System.out.println("====================================================");
        System.out.println("🔍 查询客户: " + id);
        System.out.println("====================================================");

        // One response map per request, and every exit path puts success into it and then either
        // data or message.
        Map<String, Object> response = new HashMap<>();
        try {
            // Passing false selects the sales-side department rule. Any failure in that check
            // collapses into null and a 401 here: a missing token, a blank userName, a null or
            // non-sales department, or a blank company.
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }
            System.out.println("✅ 获取到用户认证信息: " + authInfo.getUserName());

            System.out.println("🎯 开始查询双数据源（优先wechat）...");

            // 首先在wechat数据源中查找
            System.out.println("📊 优先查询 WECHAT 数据源...");
            // The path id is used as the wechat user id. A null result means there is no wechat
            // record, and control skips straight to the default source.
            UserProductCartDTO userInfo = poolCustomerService.getPublicSeaCustomerInfo(id);

            if (userInfo != null) {
                // The public-sea test runs before any permission check. A public-sea record is
                // therefore returned to any authenticated sales manager without consulting
                // hasPermissionToViewWechatCustomer.
                System.out.println("✅ 在wechat数据源中找到客户基础信息");

                // 首先判断是否为公海池客户
                boolean isPublicSea = poolCustomerService.isPublicSeaCustomerPublic(userInfo, authInfo);
                System.out.println("📊 公海池判断结果: " + isPublicSea);

                // 如果是公海池客户，直接返回wechat数据源数据
                if (isPublicSea) {
                    System.out.println("🎯 识别为公海池客户，返回 WECHAT 数据源数据");
                    // The request is passed along so the converter can read a targetCartItemId
                    // parameter, attribute or header. That value chooses which cart item fills the
                    // flat product fields.
                    UnifiedCustomerDTO customer = convertToUnifiedDTOForPublicSea(userInfo, request);
                    customer.setDataSource("wechat");
                    response.put("success", true);
                    response.put("data", customer);
                    return ResponseEntity.ok(response);
                }

                // 如果不是公海池客户，检查权限并返回wechat数据源数据
                System.out.println("📊 处理 WECHAT 数据源非公海池客户...");
                // Only reached for wechat records that are not public-sea. A denial does not end
                // the request; it falls through to the default-source lookup below with the same
                // id.
                boolean hasPermission = customerService.hasPermissionToViewWechatCustomer(userInfo, authInfo);
                if (hasPermission) {
                    System.out.println("✅ 有权限查看非公海池客户，返回 WECHAT 数据源数据");

                    // 转换为统一的DTO（使用wechat数据源数据）
                    UnifiedCustomerDTO customer = convertToUnifiedDTOForPublicSea(userInfo, request);
                    customer.setDataSource("wechat");

                    response.put("success", true);
                    response.put("data", customer);
                    return ResponseEntity.ok(response);
                } else {
                    System.out.println("❌ 无权限查看wechat数据源的非公海池客户");
                }
            } else {
                System.out.println("ℹ️ 在wechat数据源中未找到客户");
            }

            // 如果wechat数据源中没找到或者没有权限，则在default数据源中查找
            System.out.println("📊 查询 DEFAULT 数据源...");
            // Reached when the wechat source has no record or the caller lacks permission.
            // authInfo is passed so the service can apply its own visibility rules, and a null
            // result becomes a 404.
            UnifiedCustomerDTO defaultCustomer = customerService.getCustomerById(id, authInfo);

            if (defaultCustomer != null) {
                System.out.println("✅ 在默认数据源中找到客户");
                response.put("success", true);
                response.put("data", defaultCustomer);
                return ResponseEntity.ok(response);
            } else {
                System.out.println("❌ 未在任何数据源中找到客户信息");
                response.put("success", false);
                response.put("message", "未找到对应的客户信息");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
            }

        } catch (Exception e) {
            // Any exception from the lookups or the conversion ends here as a 500, checked or
            // unchecked alike, and the message carries the exception text.
            System.err.println("❌ 服务器错误: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 从请求中提取认证信息 - 严格验证采购端或销售端身份
     */
    private ManagerAuthInfo getManagerAuthInfoFromRequest(HttpServletRequest request, boolean isSupplySide) {
        // Builds the caller's identity only from the login-time attribute map keyed by the bearer
        // token. It returns null on any missing or mismatched piece so callers can answer 401.
        System.out.println("🔍 严格检查认证信息，期望端类型: " + (isSupplySide ? "采购端" : "销售端"));

        // 认证信息取自登录时记录的信息（请求头 Authorization: Bearer token），不采信请求参数
        Map<String, Object> loginAuthInfo = loginService.getAuthInfo(request.getHeader("Authorization"));
        if (loginAuthInfo == null) {
            System.out.println("❌ 未登录或token无效");
            return null;
        }
        // Values are cast straight to String, and a missing key gives null. The checks below and
        // the constructor defaults handle those nulls.
        String managerId = (String) loginAuthInfo.get("managerId");
        String managercompany = (String) loginAuthInfo.get("company");
        String managerdepartment = (String) loginAuthInfo.get("department");
        String organization = (String) loginAuthInfo.get("organization");
        String role = (String) loginAuthInfo.get("role");
        String userName = (String) loginAuthInfo.get("userName");
        String assistant = (String) loginAuthInfo.get("assistant");

        // userName is the one value with no empty-string default, so a blank or missing name
        // rejects the caller.
        if (userName == null || userName.trim().isEmpty()) {
            System.out.println("❌ 用户名为空，无法获取认证信息");
            return null;
        }

        // Checked for null before the side rule, because contains would otherwise throw. An empty
        // department then fails the side rule, since it contains neither keyword.
        if (managerdepartment == null) {
            System.out.println("❌ 部门信息为空");
            return null;
        }

        // 严格端校验：采购端只允许采购部门，销售端只允许销售部门
        if (isSupplySide) {
            // 采购端：包含"采购"，不包含"销售"
            if (!managerdepartment.contains("采购") || managerdepartment.contains("销售")) {
                System.out.println("❌ 采购端认证失败: 部门 '" + managerdepartment + "' 不符合采购端要求");
                return null;
            }
            System.out.println("✅ 采购端认证通过");
        } else {
            // 销售端：包含"销售"，不包含"采购"
            if (!managerdepartment.contains("销售") || managerdepartment.contains("采购")) {
                // Reached when the department lacks 销售 or also contains 采购. So 采购部 fails here, and
                // a department naming both words fails on either side, while 销售一部 would have
                // passed.
                System.out.println("❌ 销售端认证失败: 部门 '" + managerdepartment + "' 不符合销售端要求");
                return null;
            }
            System.out.println("✅ 销售端认证通过");
        }

        // Company is validated only after the side rule, so a caller from the wrong side is
        // rejected for the department even when the company is also blank.
        if (managercompany == null || managercompany.trim().isEmpty()) {
            System.out.println("❌ 公司信息为空");
            return null;
        }

        // Optional values become empty strings so downstream code can compare them without null
        // checks. userName is passed as is, since it was already checked to be non-blank.
        ManagerAuthInfo authInfo = new ManagerAuthInfo(
                managerId != null ? managerId : "",
                managercompany != null ? managercompany : "",
                managerdepartment != null ? managerdepartment : "",
                organization != null ? organization : "",
                role != null ? role : "",
                userName,
                assistant != null ? assistant : ""
        );
        System.out.println("🎯 认证信息详情: 系统类型=" + (isSupplySide ? "采购端" : "销售端") +
                ", 公司=" + authInfo.getManagercompany() +
                ", 部门=" + authInfo.getManagerdepartment() +
                ", 组织=" + authInfo.getOrganization() +
                ", 角色=" + authInfo.getRole() +
                ", 负责人=" + authInfo.getUserName() +
                ", 协助人=" + authInfo.getAssistant());
        return authInfo;
    }


    /**
     * 从购物车项列表中找到前端选中的那一项
     */
    private UserProductCartDTO.CartItem findSelectedCartItem(UserProductCartDTO userInfo, String targetCartItemId) {
        // Returns null only for a null or empty cart list. Otherwise an item is always returned,
        // chosen in this order: the explicit id, then a marked item, then the first item.
        if (userInfo.getCartItems() == null || userInfo.getCartItems().isEmpty()) {
            return null;
        }

        // 1. 如果前端明确指定了购物车项ID，优先使用
        if (targetCartItemId != null && !targetCartItemId.trim().isEmpty()) {
            // Each item's cartItemId is compared with equals. An id that matches nothing is
            // logged, and the search moves on to the next rule rather than failing.
            for (UserProductCartDTO.CartItem cartItem : userInfo.getCartItems()) {
                if (targetCartItemId.equals(cartItem.getCartItemId())) {
                    System.out.println("✅ 找到前端选中的购物车项: " + cartItem.getCartItemId());
                    return cartItem;
                }
            }
            System.out.println("⚠️ 未找到前端指定的购物车项: " + targetCartItemId);
        }

        // 2. 查找被标记为选中的项
        for (UserProductCartDTO.CartItem cartItem : userInfo.getCartItems()) {
            if (isCartItemSelected(cartItem)) {
                System.out.println("✅ 找到标记为选中的购物车项: " + cartItem.getCartItemId());
                return cartItem;
            }
        }

        // 3. 如果还是找不到，使用第一个购物车项
        UserProductCartDTO.CartItem firstItem = userInfo.getCartItems().get(0);
        // The fallback is the first element in the list's own order, so the result depends on the
        // order in which the service returned the items.
        System.out.println("🔄 使用第一个购物车项作为默认: " + firstItem.getCartItemId());
        return firstItem;
    }

    /**
     * 判断购物车项是否被标记为选中，目前始终返回false
     */
    private boolean isCartItemSelected(UserProductCartDTO.CartItem cartItem) {
        return false;
    }


    /**
     * 转换API接口返回的公海池数据到统一DTO
     */
    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo, HttpServletRequest request) {
        // Maps a wechat record into the unified shape, replacing each null string with an empty
        // string and each null number with zero. The frontend therefore receives no nulls for
        // these fields.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // 设置客户基本信息
        dto.setId(userInfo.getUserId() != null ? userInfo.getUserId() : "");
        dto.setPhoneNumber(userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "");
        dto.setCompany(userInfo.getCompany() != null ? userInfo.getCompany() : "");
        dto.setRegion(userInfo.getRegion() != null ? userInfo.getRegion() : "");
        dto.setDemand(userInfo.getDemand() != null ? userInfo.getDemand() : "");
        dto.setSpec(userInfo.getSpec() != null ? userInfo.getSpec() : "");
        // The raw type is translated for display, so seller becomes 供应端 and buyer becomes 客户端.
        // Unknown values pass through unchanged, and a null type becomes an empty string.
        String frontendType = convertDatabaseTypeToFrontend(userInfo.getType());
        dto.setType(frontendType != null ? frontendType : "");
        dto.setNickName(userInfo.getNickName() != null ? userInfo.getNickName() : "");
        // A missing level is shown as 公海池 rather than blank. getByPhone also recognises that value
        // as public-sea.
        dto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池");

        // 设置时间字段
        dto.setCreated_at(userInfo.getCreated_at());
        dto.setUpdated_at(userInfo.getUpdated_at());

        // 设置数据源标识
        dto.setDataSource("wechat");

        // 设置联系人信息（安全处理）
        setContactInfoSafely(dto, userInfo);

        // 设置负责人信息
        setManagerInfoSafely(dto, userInfo.getUserId());

        // 获取选中的购物车项
        if (userInfo.getCartItems() != null && !userInfo.getCartItems().isEmpty()) {
            // 从请求参数中获取前端指定的购物车项ID
            String targetCartItemId = getTargetCartItemIdFromRequest(request);

            // findSelectedCartItem cannot return null here, because the surrounding check
            // guarantees a non-empty list. That is why the getters below are not guarded against a
            // null item.
            UserProductCartDTO.CartItem selectedCartItem = findSelectedCartItem(userInfo, targetCartItemId);

            // 设置选中的product信息（兼容旧字段）
            dto.setProductName(selectedCartItem.getProductName() != null ? selectedCartItem.getProductName() : "");
            dto.setSpecification(selectedCartItem.getSpecification() != null ? selectedCartItem.getSpecification() : "");
            // Quantity goes through intValue, so the flat field holds an int whatever numeric type
            // the cart item uses. A null quantity becomes 0.
            dto.setQuantity(selectedCartItem.getQuantity() != null ? selectedCartItem.getQuantity().intValue() : 0);
            dto.setGrossWeight(selectedCartItem.getGrossWeight() != null ? selectedCartItem.getGrossWeight() : BigDecimal.ZERO);
            dto.setYolk(selectedCartItem.getYolk() != null ? selectedCartItem.getYolk() : "");

            // 设置目标购物车项ID
            dto.setTargetCartItemId(selectedCartItem.getCartItemId() != null ? selectedCartItem.getCartItemId() : "");

            // customDetails receives the raw cart items as an Object array, while cartItems below
            // receives converted copies of the same list in the same order.
            dto.setCustomDetails(userInfo.getCartItems().toArray());
            // The 是否前端指定 flag only shows whether a target id was read from the request, not
            // whether that id matched an item.
            System.out.println("✅ 成功设置选中购物车项到DTO: " + selectedCartItem.getProductName() +
                    ", 购物车项ID: " + selectedCartItem.getCartItemId() +
                    ", 是否前端指定: " + (targetCartItemId != null));
        } else {
            // 设置默认值
            setDefaultProductValues(dto);
            System.out.println("⚠️ 没有购物车信息，使用默认值");
        }

        // 设置 cartItems 到统一DTO
        if (userInfo.getCartItems() != null && !userInfo.getCartItems().isEmpty()) {
            // Each source item is mapped field by field, with the same null defaults as the flat
            // fields above. List order is kept, so positions line up with customDetails.
            List<UnifiedCustomerDTO.CartItem> unifiedCartItems = userInfo.getCartItems().stream()
                    .map(cartItem -> {
                        UnifiedCustomerDTO.CartItem unifiedItem = new UnifiedCustomerDTO.CartItem();
                        unifiedItem.setCartItemId(cartItem.getCartItemId() != null ? cartItem.getCartItemId() : "");
                        unifiedItem.setProductId(cartItem.getProductId() != null ? cartItem.getProductId() : "");
                        unifiedItem.setProductName(cartItem.getProductName() != null ? cartItem.getProductName() : "");
                        unifiedItem.setSpecification(cartItem.getSpecification() != null ? cartItem.getSpecification() : "");
                        unifiedItem.setQuantity(cartItem.getQuantity() != null ? cartItem.getQuantity().intValue() : 0);
                        unifiedItem.setGrossWeight(cartItem.getGrossWeight() != null ? cartItem.getGrossWeight() : BigDecimal.ZERO);
                        unifiedItem.setYolk(cartItem.getYolk() != null ? cartItem.getYolk() : "");
                        return unifiedItem;
                    })
                    .collect(Collectors.toList());

            dto.setCartItems(unifiedCartItems);
            System.out.println("✅ 成功设置 cartItems 到 UnifiedCustomerDTO，数量: " + unifiedCartItems.size());
        } else {
            System.out.println("❌ 没有购物车数据可设置到 cartItems");
        }

        return dto;
    }

    /**
     * 从请求上下文中获取目标购物车项ID
     * 注意：这里假设前端通过请求参数传递 targetCartItemId
     */
    private String getTargetCartItemIdFromRequest() {
        // 从当前请求上下文中获取参数
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attributes != null) {
                HttpServletRequest request = attributes.getRequest();
                String targetCartItemId = request.getParameter("targetCartItemId");
                if (targetCartItemId != null && !targetCartItemId.trim().isEmpty()) {
                    System.out.println("🎯 从请求参数获取到目标购物车项ID: " + targetCartItemId);
                    return targetCartItemId.trim();
                }

                // 再检查请求属性
                Object attributeValue = request.getAttribute("targetCartItemId");
                if (attributeValue != null) {
                    String cartItemId = attributeValue.toString();
                    System.out.println("🎯 从请求属性获取到目标购物车项ID: " + cartItemId);
                    return cartItemId;
                }
            }

            System.out.println("⚠️ 未从请求中获取到目标购物车项ID");
            return null;
        } catch (Exception e) {
            System.err.println("❌ 获取目标购物车项ID失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从HttpServletRequest中获取目标购物车项ID
     */
    private String getTargetCartItemIdFromRequest(HttpServletRequest request) {
        // Looks for the target id in three places in order: request parameter, request attribute,
        // then the X-Target-CartItem-Id header. A non-blank parameter or header is returned
        // trimmed, and any non-null attribute is returned through toString without trimming.
        try {
            if (request == null) {
                System.out.println("⚠️ HttpServletRequest为null");
                return null;
            }

            // 方法1：从URL参数获取
            String targetCartItemId = request.getParameter("targetCartItemId");
            // A parameter of only spaces counts as absent, so the attribute and the header are
            // still consulted.
            if (targetCartItemId != null && !targetCartItemId.trim().isEmpty()) {
                System.out.println("🎯 从URL参数获取到目标购物车项ID: " + targetCartItemId);
                return targetCartItemId.trim();
            }

            // 方法2：从请求属性获取
            Object attributeValue = request.getAttribute("targetCartItemId");
            if (attributeValue != null) {
                String cartItemId = attributeValue.toString();
                System.out.println("🎯 从请求属性获取到目标购物车项ID: " + cartItemId);
                return cartItemId;
            }

            // 方法3：从Header获取（可选）
            String headerValue = request.getHeader("X-Target-CartItem-Id");
            if (headerValue != null && !headerValue.trim().isEmpty()) {
                System.out.println("🎯 从Header获取到目标购物车项ID: " + headerValue);
                return headerValue.trim();
            }

            System.out.println("⚠️ 未从请求中获取到目标购物车项ID");
            return null;
        } catch (Exception e) {
            // Any exception yields null, which findSelectedCartItem treats the same as having no
            // target id.
            System.err.println("❌ 获取目标购物车项ID失败: " + e.getMessage());
            return null;
        }
    }

    // 辅助方法：安全地设置负责人信息
    private void setManagerInfoSafely(UnifiedCustomerDTO dto, String userId) {
        // Fills the six manager fields from the usersmanagements row for this user id. A missing
        // row or any mapper exception leaves all six as empty strings instead of null.
        try {
            System.out.println("🔍 查询用户负责人信息，用户ID: " + userId);

            // 从usersmanagements表中获取负责人信息
            UsersManagements userManager = usersManagementsMapper.findByUserId(userId);

            if (userManager != null) {
                System.out.println("✅ 找到负责人信息，设置到DTO");

                dto.setManagercompany(userManager.getManagercompany() != null ? userManager.getManagercompany() : "");
                dto.setManagerdepartment(userManager.getManagerdepartment() != null ? userManager.getManagerdepartment() : "");
                dto.setOrganization(userManager.getOrganization() != null ? userManager.getOrganization() : "");
                dto.setRole(userManager.getRole() != null ? userManager.getRole() : "");
                dto.setUserName(userManager.getUserName() != null ? userManager.getUserName() : "");
                dto.setAssistant(userManager.getAssistant() != null ? userManager.getAssistant() : "");

                System.out.println("📝 负责人信息详情: 公司=" + dto.getManagercompany() +
                        ", 部门=" + dto.getManagerdepartment() +
                        ", 组织=" + dto.getOrganization() +
                        ", 角色=" + dto.getRole() +
                        ", 负责人=" + dto.getUserName() +
                        ", 协助人=" + dto.getAssistant());
            } else {
                System.out.println("⚠️ 未找到负责人信息，用户可能为公海池客户");
                // 设置为空字符串而不是null
                setDefaultManagerValues(dto);
            }
        } catch (Exception e) {
            System.err.println("❌ 查询负责人信息失败: " + e.getMessage());
            // 设置为空字符串而不是null
            setDefaultManagerValues(dto);
        }
    }

    // 设置默认的负责人值（空字符串）
    private void setDefaultManagerValues(UnifiedCustomerDTO dto) {
        // Shared by the not-found path and the exception path, so both leave the manager block in
        // the same empty state.
        dto.setManagercompany("");
        dto.setManagerdepartment("");
        dto.setOrganization("");
        dto.setRole("");
        dto.setUserName("");
        dto.setAssistant("");
    }

    // 辅助方法：设置默认的product值
    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        // Used only when the wechat record has no cart items. It also sets variety to empty, while
        // targetCartItemId and cartItems stay unset.
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
    }

    // 辅助方法：安全地设置联系人信息
    private void setContactInfoSafely(UnifiedCustomerDTO dto, UserProductCartDTO userInfo) {
        // Only the first contact in the list is used and any further contacts are ignored. A null
        // or empty list gives empty strings for all five contact fields.
        if (userInfo.getUsersContacts() != null && !userInfo.getUsersContacts().isEmpty()) {
            UserProductCartDTO.UsersContacts contact = userInfo.getUsersContacts().get(0);
            dto.setWechat(contact.getWechat() != null ? contact.getWechat() : "");
            dto.setAccount(contact.getAccount() != null ? contact.getAccount() : "");
            dto.setAccountNumber(contact.getAccountNumber() != null ? contact.getAccountNumber() : "");
            dto.setBank(contact.getBank() != null ? contact.getBank() : "");
            dto.setAddress(contact.getAddress() != null ? contact.getAddress() : "");
        } else {
            // 设置为空字符串而不是null
            setDefaultContactValues(dto);
        }
    }

    // 设置默认的联系人值（空字符串）
    private void setDefaultContactValues(UnifiedCustomerDTO dto) {
        // Clears the same five fields that setContactInfoSafely fills, so the two lists must
        // change together.
        dto.setWechat("");
        dto.setAccount("");
        dto.setAccountNumber("");
        dto.setBank("");
        dto.setAddress("");
    }

    // 数据库类型转换为前端显示类型
    private String convertDatabaseTypeToFrontend(String databaseType) {
        // Null stays null so the caller can substitute an empty string. Matching is exact and
        // case-sensitive, so values such as Seller or BUYER pass through unchanged.
        if (databaseType == null) return null;

        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                // both is shown upper-cased, and convertCustomerTypeInController maps BOTH back to
                // both on update. All three known values therefore round-trip: seller to 供应端 and
                // back, buyer to 客户端 and back.
                return "BOTH";
            default:
                return databaseType;
        }
    }

    /**
     * 根据手机号查询客户
     */
    @GetMapping("/customers/by-phone")
    public ResponseEntity<Map<String, Object>> getByPhone(@RequestParam String phoneNumber, HttpServletRequest request) {
        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        System.out.println("getByPhone: ---------------------------------------------------" + phoneNumber);
        // Unlike getById, this handler makes a single call to customerService and does not query
        // the wechat source itself.
        Map<String, Object> response = new HashMap<>();
        try {
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            // After the service call, a level that contains sea-pools or equals 公海池 forces
            // dataSource to wechat. This matches the label convertToUnifiedDTOForPublicSea uses
            // for a missing level.
            UnifiedCustomerDTO customer = customerService.getCustomerByPhone(phoneNumber, authInfo);

            // 确保数据源标识正确
            if (customer != null && customer.getLevel() != null &&
                    (customer.getLevel().contains("sea-pools") || "公海池".equals(customer.getLevel()))) {
                // 对于公海池客户，数据源应该是wechat
                customer.setDataSource("wechat");
            }

            // A null customer still yields success true with data null. A not-found condition
            // reaches the caller only if the service throws.
            response.put("success", true);
            response.put("data", customer);
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException e) {
            // Catch order matters, because IllegalArgumentException extends RuntimeException and
            // must come first. Invalid input gives 400, any other unchecked exception gives 404,
            // and checked exceptions give 500.
            response.put("success", false);
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        } catch (RuntimeException e) {
            response.put("success", false);
            response.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }


    /**
     * 更新公海池客户信息（wechat数据源）
     */
    @PutMapping("/phone-customers/update")
    public ResponseEntity<Map<String, Object>> updatePhoneCustomer(
            @RequestBody UnifiedCustomerDTO updatedDTO,
            HttpServletRequest request) {
        // Updates a wechat-source customer identified by phone. Unlike updateCustomer, it does not
        // verify the data source, and it authenticates before touching the DTO.
        Map<String, Object> response = new HashMap<>();
        try {
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("======= 开始处理公海池客户更新（wechat数据源） =======");
            System.out.println("手机号: " + updatedDTO.getPhoneNumber());
            System.out.println("原始等级: " + updatedDTO.getLevel());
            System.out.println("负责人信息: " + authInfo.getUserName());

            // 类型转换
            System.out.println("🔄 Controller层类型转换前: " + updatedDTO.getType());
            String originalType = updatedDTO.getType();
            // Null becomes buyer, and display labels map back to stored values: 客户端 becomes buyer
            // and 供应端 becomes seller. Any other value passes through unchanged and is then
            // rejected by the check below.
            String convertedType = convertCustomerTypeInController(originalType);
            updatedDTO.setType(convertedType);
            System.out.println("🔄 Controller层类型转换后: " + originalType + " → " + convertedType);

            System.out.println("🔐 负责人认证信息: 公司=" + authInfo.getManagercompany() +
                    ", 部门=" + authInfo.getManagerdepartment() +
                    ", 组织=" + authInfo.getOrganization() +
                    ", 角色=" + authInfo.getRole() +
                    ", 负责人=" + authInfo.getUserName() +
                    ", 协助人=" + authInfo.getAssistant());

            // 权限控制：销售员只能更新为buyer或both类型
            if (!"buyer".equals(updatedDTO.getType()) && !"both".equals(updatedDTO.getType())) {
                // The check runs after conversion, so a seller-type customer, sent as seller or as
                // 供应端, is refused with 400 before the service is called.
                System.out.println("❌ 权限校验失败：销售员只能更新为buyer或both类型，当前类型: " + updatedDTO.getType());
                response.put("success", false);
                response.put("message", "销售员权限只能更新为客户端类型客户");
                return ResponseEntity.badRequest().body(response);
            }

            System.out.println("🔄 调用Service更新方法...");
            // A false result from the service becomes a 500, which keeps it distinct from the 400
            // given for a type refusal.
            boolean success = customerService.updatePhoneBasedCustomer(updatedDTO, authInfo);
            System.out.println("✅ Service返回结果: " + success);

            if (success) {
                System.out.println("🎉 公海池客户信息更新成功");
                response.put("success", true);
                response.put("message", "客户信息更新成功");
                return ResponseEntity.ok(response);
            } else {
                System.out.println("❌ 公海池客户信息更新失败");
                response.put("success", false);
                response.put("message", "客户信息更新失败");
                return ResponseEntity.internalServerError().body(response);
            }
        } catch (Exception e) {
            System.err.println("💥 更新公海池客户信息异常: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    // 客户类型转换方法
    private String convertCustomerTypeInController(String originalType) {
        // A null type defaults to buyer, so an update that omits the type passes the buyer-or-both
        // check. Case is folded with toUpperCase before matching; the Chinese labels are
        // unaffected by that and match as written.
        if (originalType == null) {
            return "buyer";
        }

        switch (originalType.toUpperCase()) {
            case "BOTH":
                return "both";
            case "客户端":
            case "BUYER":
                return "buyer";
            case "供应端":
            case "SELLER":
                return "seller";
            default:
                return originalType;
        }
    }



    /**
     * 更新客户信息（适配双数据源）
     */
    @PutMapping("/customers/update")
    public ResponseEntity<Map<String, Object>> updateCustomer(
            @RequestBody UnifiedCustomerDTO updatedDTO,
            HttpServletRequest request) {
        // Steps run in this order: log, correct the data source, normalise the type, require a
        // data source, authenticate, check the type, then dispatch on wechat or default. The data
        // source correction therefore runs before authentication and may query the wechat source.
        Map<String, Object> response = new HashMap<>();
        try {
            System.out.println("======= 🔄 开始更新非公海池客户信息（销售端） =======");
            System.out.println("数据源: " + updatedDTO.getDataSource());
            System.out.println("客户ID: " + updatedDTO.getId());
            System.out.println("手机号: " + updatedDTO.getPhoneNumber());
            System.out.println("客户类型(转换前): " + updatedDTO.getType());
            System.out.println("客户等级: " + updatedDTO.getLevel());
            System.out.println("公司: " + updatedDTO.getCompany());
            System.out.println("区域: " + updatedDTO.getRegion());
            System.out.println("昵称: " + updatedDTO.getNickName());
            System.out.println("微信: " + updatedDTO.getWechat());
            System.out.println("地址: " + updatedDTO.getAddress());

            // 负责人信息日志
            System.out.println("=== 负责人信息 ===");
            System.out.println("负责人公司: " + updatedDTO.getManagercompany());
            System.out.println("负责人部门: " + updatedDTO.getManagerdepartment());
            System.out.println("负责人组织: " + updatedDTO.getOrganization());
            System.out.println("负责人角色: " + updatedDTO.getRole());
            System.out.println("负责人姓名: " + updatedDTO.getUserName());
            System.out.println("协助人: " + updatedDTO.getAssistant());

            // 数据源验证和修正
            String originalDataSource = updatedDTO.getDataSource();
            // May replace default with wechat when the phone number or the id is found in the
            // wechat source. Any other value comes back unchanged.
            String verifiedDataSource = verifyAndCorrectDataSource(updatedDTO);
            if (!Objects.equals(originalDataSource, verifiedDataSource)) {
                System.out.println("🔄 数据源自动修正: " + originalDataSource + " → " + verifiedDataSource);
                updatedDTO.setDataSource(verifiedDataSource);
            }

            // 类型转换
            System.out.println("🔄 Controller层类型转换前: " + updatedDTO.getType());
            String originalType = updatedDTO.getType();
            String convertedType = convertCustomerTypeInController(originalType);
            updatedDTO.setType(convertedType);
            System.out.println("🔄 Controller层类型转换后: " + originalType + " → " + convertedType);

            System.out.println("=== 数据验证 ===");
            System.out.println("手机号是否为空: " + (updatedDTO.getPhoneNumber() == null || updatedDTO.getPhoneNumber().trim().isEmpty()));
            System.out.println("客户类型是否有效: " + ("buyer".equals(updatedDTO.getType()) || "both".equals(updatedDTO.getType())));
            System.out.println("=========================================");

            // 验证数据源是否有效
            String dataSource = updatedDTO.getDataSource();
            // Verification never turns a null into a value, so a missing dataSource still stops
            // here with 400.
            if (dataSource == null || dataSource.trim().isEmpty()) {
                System.out.println("❌ 数据源标识不能为空，请明确指定数据源（wechat或default）");
                response.put("success", false);
                response.put("message", "数据源标识不能为空，请明确指定数据源（wechat或default）");
                return ResponseEntity.badRequest().body(response);
            }

            // 使用验证后的数据源
            System.out.println("🔄 使用验证后的数据源: " + dataSource);

            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("🔐 ====== 开始权限校验 ======");
            System.out.println("🔐 当前类型: " + updatedDTO.getType());

            // Applies the same buyer-or-both rule as updatePhoneCustomer, to the type normalised
            // above.
            if (!"buyer".equals(updatedDTO.getType()) && !"both".equals(updatedDTO.getType())) {
                System.out.println("❌ 权限校验失败：销售员只能更新为buyer或both类型，当前类型: " + updatedDTO.getType());
                response.put("success", false);
                response.put("message", "销售员权限只能更新为客户端或双向类型客户");
                return ResponseEntity.badRequest().body(response);
            } else {
                System.out.println("✅ 权限校验通过");
            }

            // wechat updates are keyed by phone number and default updates by id. Each branch
            // rejects its own blank key with IllegalArgumentException, which the catch below turns
            // into 400.
            if ("wechat".equals(dataSource)) {
                System.out.println("使用wechat数据源更新非公海池客户");
                if (updatedDTO.getPhoneNumber() == null || updatedDTO.getPhoneNumber().trim().isEmpty()) {
                    throw new IllegalArgumentException("更新微信数据源时手机号不能为空");
                }
                // The third argument is true here. The return value is not inspected, so success
                // is reported whenever this call does not throw.
                customerService.updateWechatCustomer(updatedDTO, authInfo, true);
            } else if ("default".equals(dataSource)) {
                System.out.println("使用默认数据源更新");
                if (updatedDTO.getId() == null || updatedDTO.getId().trim().isEmpty()) {
                    throw new IllegalArgumentException("更新默认数据源时公司ID不能为空");
                }

                // Existence is checked first so that a wrong id gets a 400 with a hint. The 500
                // below is then left for an update that matched nothing.
                boolean exists = customerService.checkDefaultCustomerExists(updatedDTO.getId());
                if (!exists) {
                    System.out.println("❌ default数据源中不存在ID为" + updatedDTO.getId() + "的客户");
                    response.put("success", false);
                    response.put("message", "默认数据源中未找到该客户，请检查ID或数据源是否正确");
                    return ResponseEntity.badRequest().body(response);
                }

                boolean success = customerService.updateDefaultCustomer(updatedDTO, authInfo);
                if (!success) {
                    System.out.println("❌ SQL执行成功但未更新任何记录，可能数据未变化或记录不存在");
                    response.put("success", false);
                    response.put("message", "更新失败，未找到可更新的客户记录（可能数据无变化或ID错误）");
                    return ResponseEntity.internalServerError().body(response);
                }
            } else {
                // The comparisons are exact, so any value other than wechat or default is
                // rejected, including Wechat with different case.
                System.out.println("❌ 不支持的数据源: " + dataSource);
                response.put("success", false);
                response.put("message", "不支持的数据源: " + dataSource);
                return ResponseEntity.badRequest().body(response);
            }
            response.put("success", true);
            response.put("message", "客户信息更新成功");
            return ResponseEntity.ok(response);
        } catch (IllegalArgumentException e) {
            response.put("success", false);
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        } catch (RuntimeException e) {
            // Unchecked exceptions from the services that are not IllegalArgumentException answer
            // 404.
            response.put("success", false);
            response.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
        } catch (Exception e) {
            System.err.println("更新客户信息失败: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }



    /**
     * 验证并修正数据源：检查客户实际存在的数据源
     */
    private String verifyAndCorrectDataSource(UnifiedCustomerDTO updatedDTO) {
        // Only a claimed default can change. The wechat source is probed by phone first and then
        // by id, and the first hit returns wechat. For example, default with a phone number the
        // wechat source knows returns wechat without checking the id.
        String dataSource = updatedDTO.getDataSource();
        String customerId = updatedDTO.getId();
        String phoneNumber = updatedDTO.getPhoneNumber();

        System.out.println("🔍 开始验证数据源...");
        System.out.println("📱 手机号: " + phoneNumber);
        System.out.println("🆔 客户ID: " + customerId);
        System.out.println("📊 前端指定数据源: " + dataSource);

        // 如果前端明确指定了wechat，直接返回
        if ("wechat".equals(dataSource)) {
            System.out.println("✅ 数据源验证通过：wechat");
            return dataSource;
        }

        // 如果前端指定了default，需要检查客户是否实际存在于wechat数据源
        if ("default".equals(dataSource)) {
            try {
                // 方式1：通过手机号检查（优先）
                if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                    System.out.println("🔍 通过手机号检查wechat数据源: " + phoneNumber);
                    UserProductCartDTO wechatCustomer = poolCustomerService.getWechatCustomerByPhone(phoneNumber);
                    if (wechatCustomer != null) {
                        System.out.println("🎯 检测到客户存在于wechat数据源（通过手机号），自动修正数据源");
                        return "wechat";
                    }
                }

                // 方式2：通过客户ID检查
                if (customerId != null && !customerId.trim().isEmpty()) {
                    System.out.println("🔍 通过客户ID检查wechat数据源: " + customerId);
                    // This is the same id lookup getById uses, so an id known to the wechat source
                    // also redirects the update there.
                    UserProductCartDTO wechatCustomer = poolCustomerService.getPublicSeaCustomerInfo(customerId);
                    if (wechatCustomer != null) {
                        System.out.println("🎯 检测到客户存在于wechat数据源（通过客户ID），自动修正数据源");
                        return "wechat";
                    }
                }

                System.out.println("✅ 数据源验证通过：default（客户确实在default数据源中）");
                return dataSource;

            } catch (Exception e) {
                // A failing probe keeps default rather than failing the update. The existence
                // check in updateCustomer then decides the outcome.
                System.err.println("❌ 数据源验证失败: " + e.getMessage());
                // 出错时保持前端指定的数据源
                return dataSource;
            }
        }

        // 其他情况，直接返回前端指定的数据源
        System.out.println("⚠️ 不支持的数据源类型: " + dataSource);
        // Null, blank or unknown values are returned as given, and updateCustomer then rejects
        // them.
        return dataSource;
    }

}
