/*
 * Serves purchasing-side REST endpoints that read and update customer records held in two stores:
 * a wechat source reached through SupplyPoolCustomerService and a default source reached through
 * SupplyCustomerService. Each request first turns the Authorization header into a ManagerAuthInfo
 * via LoginService, and a failure there gives 401. A read by ID tries the wechat source first and
 * builds a UnifiedCustomerDTO with blanks in place of nulls. It falls back to the default source
 * when the wechat record is missing or the caller may not view it. Updates normalise the customer
 * type and accept only seller or both. The general update also re-checks whether a record sent as
 * default exists in the wechat source before it picks which service method to call.
 */
package com.example.web.controller;

import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.service.LoginService;
import com.example.web.service.SupplyCustomerService;
import com.example.web.service.SupplyPoolCustomerService;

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

/**
 * Every endpoint passes true to getManagerAuthInfoFromRequest, so callers must belong to a
 * purchasing department. The sales-side branch of that helper is never reached from this class.
 */
@RestController
@RequestMapping("/supply/pool")
@CrossOrigin(origins = "*")
public class SupplyCustomerController {

    /**
     * Handles default-source lookups, the permission check for wechat records outside the public
     * pool, and the update operations for both stores.
     */
    @Autowired
    private SupplyCustomerService supplyCustomerService;

    /**
     * Handles wechat-source reads: lookup by customer ID, lookup by phone number, and the
     * public-pool classification of a record.
     */
    @Autowired
    private SupplyPoolCustomerService supplyPoolCustomerService;

    /**
     * Looks up the manager assignment for a wechat user while a UnifiedCustomerDTO is being built
     * for that user.
     */
    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    /**
     * Turns the Authorization header value into the login attributes that become ManagerAuthInfo.
     */
    @Autowired
    private LoginService loginService;

    // 根据ID获取客户信息（wechat/private-seas/sea-pools ,default）
    @GetMapping("/customers/{id}")
    public ResponseEntity<Map<String, Object>> getById(@PathVariable String id, HttpServletRequest request) {
        // Resolution order is: a wechat record in the public pool, then a wechat record the caller
        // may view, then the default source. A wechat record the caller may not view is not an
        // error; the default lookup then decides the answer. Example: an ID that exists in wechat,
        // is outside the pool, is refused by the permission check and is absent from default ends
        // as 404.
        System.out.println("====================================================");
        System.out.println("🔍 查询客户: " + id);
        System.out.println("====================================================");

        Map<String, Object> response = new HashMap<>();

        try {
            // ✅ 供应端必须使用采购端认证
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            // A null result covers every rejection in the helper: no login record for the header,
            // blank user name, missing or wrong department, or blank company. All of them give the
            // same 401 message.
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("✅ 获取到用户认证信息: " + authInfo.getUserName());

            System.out.println("🎯 开始查询双数据源（优先wechat）...");

            // 第一步：优先在 WECHAT 数据源中查询
            System.out.println("📊 优先查询 WECHAT 数据源...");
            // A null result means the ID is unknown in the wechat source, and control goes
            // straight to the default lookup.
            UserProductCartDTO userInfo = supplyPoolCustomerService.getPublicSeaCustomerInfo(id);

            if (userInfo != null) {
                System.out.println("✅ 在wechat数据源中找到客户基础信息");

                // 第二步：检查是否为公海池客户
                boolean isPublicSea = supplyPoolCustomerService.isPublicSeaCustomerPublic(userInfo, authInfo);
                System.out.println("📊 公海池判断结果: " + isPublicSea);

                // The pool decision is made by the service from both the record and the caller's
                // auth info. A true result skips the permission check entirely.
                if (isPublicSea) {
                    // 公海池客户：直接返回wechat数据源的数据
                    System.out.println("🎯 识别为公海池客户，返回 WECHAT 数据源数据");
                    // The request is passed on so the conversion can read which product item the
                    // front end asked for.
                    UnifiedCustomerDTO customer = convertToUnifiedDTOForPublicSea(userInfo, request);
                    customer.setDataSource("wechat");

                    response.put("success", true);
                    response.put("data", customer);
                    return ResponseEntity.ok(response);
                } else {
                    // 非公海池客户：检查权限后返回wechat数据源的数据
                    System.out.println("📊 处理 WECHAT 数据源非公海池客户...");
                    // Consulted only for wechat records outside the public pool. Public-pool
                    // records go to any caller who passed the purchasing-side authentication.
                    boolean hasPermission = supplyCustomerService.hasPermissionToViewWechatCustomer(userInfo, authInfo);

                    if (hasPermission) {
                        System.out.println("✅ 有权限查看非公海池客户，返回 WECHAT 数据源数据");
                        UnifiedCustomerDTO customer = convertToUnifiedDTOForPublicSea(userInfo, request);
                        customer.setDataSource("wechat");

                        response.put("success", true);
                        response.put("data", customer);
                        return ResponseEntity.ok(response);
                    } else {
                        // Falling through discards the wechat record, so the response comes from
                        // the default source or ends as 404.
                        System.out.println("❌ 无权限查看wechat数据源的非公海池客户");
                        // 不立即返回错误，继续查询default数据源
                    }
                }
            } else {
                System.out.println("ℹ️ 在wechat数据源中未找到客户");
            }

            // 第三步：查询 DEFAULT 数据源
            System.out.println("📊 查询 DEFAULT 数据源...");
            // The default lookup also receives authInfo. A null result from it is treated as not
            // found.
            UnifiedCustomerDTO defaultCustomer = supplyCustomerService.getCustomerById(id, authInfo);
            if (defaultCustomer != null) {
                System.out.println("✅ 在默认数据源中找到客户");
                response.put("success", true);
                response.put("data", defaultCustomer);
                return ResponseEntity.ok(response);
            }

            // 第四步：未找到任何数据
            System.out.println("❌ 未在任何数据源中找到客户信息");
            response.put("success", false);
            response.put("message", "未找到对应的客户信息");
            // Reached when neither source produced a record, including the case where wechat had
            // one the caller could not view.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);

        } catch (Exception e) {
            // Any exception from the auth helper, either service or the conversion becomes a 500
            // whose message carries the exception text.
            System.err.println("❌ 服务器错误: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    // --- 按请求的登录token提取认证信息 ---
    private ManagerAuthInfo getManagerAuthInfoFromRequest(HttpServletRequest request, boolean isSupplySide) {

        // Identity is read only from the login record tied to the Authorization header value.
        // Request parameters and the body play no part in it.
        System.out.println("🔍 严格检查认证信息，期望端类型: " + (isSupplySide ? "采购端" : "销售端"));

        // 认证信息取自登录时记录的信息（请求头 Authorization: Bearer token），不采信请求参数
        Map<String, Object> loginAuthInfo = loginService.getAuthInfo(request.getHeader("Authorization"));
        // A null map from LoginService ends authentication here, before any field is read.
        if (loginAuthInfo == null) {
            System.out.println("❌ 未登录或token无效");
            return null;
        }
        // Missing keys give null. The checks below reject a null or blank user name, a null
        // department and a null or blank company. The other four attributes become empty strings
        // in the result.
        String managerId = (String) loginAuthInfo.get("managerId");
        String managercompany = (String) loginAuthInfo.get("company");
        String managerdepartment = (String) loginAuthInfo.get("department");
        String organization = (String) loginAuthInfo.get("organization");
        String role = (String) loginAuthInfo.get("role");
        String userName = (String) loginAuthInfo.get("userName");
        String assistant = (String) loginAuthInfo.get("assistant");

        // ✅ 基础验证
        if (userName == null || userName.trim().isEmpty()) {
            System.out.println("❌ 用户名为空，无法获取认证信息");
            return null;
        }

        // ✅ 严格验证：必须根据端点类型验证部门
        if (managerdepartment == null) {
            System.out.println("❌ 部门信息为空");
            return null;
        }

        // The two sides exclude each other by keyword, so a department containing both 采购 and 销售
        // passes neither check. Example: 采购一部 passes the purchasing check, while 销售采购部 fails it
        // because it also contains 销售. The company check runs after this one, so a wrong
        // department is reported first.
        if (isSupplySide) {
            // 供应端必须包含"采购"
            if (!managerdepartment.contains("采购") || managerdepartment.contains("销售")) {
                System.out.println("❌ 采购端认证失败: 部门 '" + managerdepartment + "' 不符合采购端要求");
                return null;
            }
            System.out.println("✅ 采购端认证通过");
        } else {
            // 销售端必须包含"销售"
            if (!managerdepartment.contains("销售") || managerdepartment.contains("采购")) {
                System.out.println("❌ 销售端认证失败: 部门 '" + managerdepartment + "' 不符合销售端要求");
                return null;
            }
            System.out.println("✅ 销售端认证通过");
        }

        // ✅ 其他必需字段验证
        if (managercompany == null || managercompany.trim().isEmpty()) {
            System.out.println("❌ 公司信息为空");
            return null;
        }

        // By this point the user name, department and company are known to be non-null. The
        // remaining fields default to empty strings, so readers of ManagerAuthInfo get no nulls
        // from this method.
        ManagerAuthInfo authInfo = new ManagerAuthInfo(
                managerId != null ? managerId : "",
                managercompany != null ? managercompany : "",
                managerdepartment != null ? managerdepartment : "",
                organization != null ? organization : "",
                role != null ? role : "",
                userName,
                assistant != null ? assistant : "");

        System.out.println("🎯 认证信息详情: " +
                "系统类型=" + (isSupplySide ? "采购端" : "销售端") +
                ", 公司=" + authInfo.getManagercompany() +
                ", 部门=" + authInfo.getManagerdepartment() +
                ", 组织=" + authInfo.getOrganization() +
                ", 角色=" + authInfo.getRole() +
                ", 负责人=" + authInfo.getUserName() +
                ", 协助人=" + authInfo.getAssistant());

        return authInfo;
    }

    /**
     * 查找前端选中的具体产品项（核心方法）
     */
    private UserProductCartDTO.ProductInfo findSelectedProduct(UserProductCartDTO userInfo, String targetProductItemId) {
        // Assumes userInfo itself is non-null. A null or empty product list yields null;
        // convertToUnifiedDTOForPublicSea only calls this method when products exist.
        if (userInfo.getProducts() == null || userInfo.getProducts().isEmpty()) {
            return null;
        }

        // 方案1：如果前端提供了targetProductItemId参数，优先使用
        if (targetProductItemId != null && !targetProductItemId.trim().isEmpty()) {
            // Compares the target by exact, case-sensitive equality against productId and returns
            // the first hit in list order. Example: with products [A, B], target B returns B,
            // while target C logs a warning and falls through to the later steps.
            for (UserProductCartDTO.ProductInfo product : userInfo.getProducts()) {
                if (targetProductItemId.equals(product.getProductId())) {
                    System.out.println("✅ 找到前端选中的产品项: " + product.getProductId());
                    return product;
                }
            }
            System.out.println("⚠️ 未找到前端指定的产品项: " + targetProductItemId);
        }

        // 方案2：如果有产品被标记为选中
        for (UserProductCartDTO.ProductInfo product : userInfo.getProducts()) {
            // isProductSelected always returns false, so this loop never returns. The outcome is
            // therefore either the explicit match or the first item.
            if (isProductSelected(product)) {
                System.out.println("✅ 找到标记为选中的产品项: " + product.getProductId());
                return product;
            }
        }

        // 方案3：如果没有明确的选中标记，使用第一个产品项作为默认值
        UserProductCartDTO.ProductInfo firstItem = userInfo.getProducts().get(0);
        // Index 0 exists because the list was checked non-empty at the top. Continuing the
        // example, target C returns A.
        System.out.println("🔄 使用第一个产品项作为默认: " + firstItem.getProductId());
        return firstItem;
    }

    /**
     * 检查产品是否被选中
     */
    private boolean isProductSelected(UserProductCartDTO.ProductInfo product) {
        // 暂无选中标记，始终返回false，走后续逻辑
        return false;
    }

    /**
     * 将 UserProductCartDTO 转换为 UnifiedCustomerDTO
     * 确保所有字段都有默认值，防止NPE
     */
    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo,
            HttpServletRequest request) {
        // Every string field gets an empty string when its source is null, and the level defaults
        // to 公海池. Only the two timestamps may stay null.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // --- 基础客户信息 ---
        dto.setId(userInfo.getUserId() != null ? userInfo.getUserId() : "");
        // Phone, company, region, demand and spec pass through unchanged, except that null becomes
        // an empty string.
        dto.setPhoneNumber(userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "");
        dto.setCompany(userInfo.getCompany() != null ? userInfo.getCompany() : "");
        dto.setRegion(userInfo.getRegion() != null ? userInfo.getRegion() : "");
        dto.setDemand(userInfo.getDemand() != null ? userInfo.getDemand() : "");
        dto.setSpec(userInfo.getSpec() != null ? userInfo.getSpec() : "");

        // 类型转换：数据库类型 → 前端类型
        String frontendType = convertDatabaseTypeToFrontend(userInfo.getType());
        // convertDatabaseTypeToFrontend returns null only for a null input, and that null becomes
        // an empty string here.
        dto.setType(frontendType != null ? frontendType : "");

        dto.setNickName(userInfo.getNickName() != null ? userInfo.getNickName() : "");
        // A wechat record with no level is labelled 公海池 in the response.
        dto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池");
        dto.setCreated_at(userInfo.getCreated_at()); // 允许null
        dto.setUpdated_at(userInfo.getUpdated_at()); // 允许null

        // ✅ 设置数据来源为 wechat
        dto.setDataSource("wechat");

        // --- 联系信息 ---
        setContactInfoSafely(dto, userInfo);

        // --- 负责人信息 ---
        setManagerInfoSafely(dto, userInfo.getUserId());

        // When products exist, one chosen item fills the single-product fields. The whole list is
        // also exposed twice: as the original objects in customDetails and as mapped ProductItem
        // entries in productItems.
        if (userInfo.getProducts() != null && !userInfo.getProducts().isEmpty()) {

            // 1. 获取用户想要查看的产品项 ID
            String targetProductItemId = getTargetProductItemIdFromRequest(request);

            // 2. 在列表中查找匹配的产品，如果找不到，则默认为第一个
            UserProductCartDTO.ProductInfo selectedProduct = findSelectedProduct(userInfo,
                    targetProductItemId);

            // 3. 将查找到的单个 Product 信息填充到 DTO 的单数字段中
            dto.setProductName(selectedProduct.getProductName() != null ? selectedProduct.getProductName() : "");
            dto.setVariety(selectedProduct.getVariety() != null ? selectedProduct.getVariety() : "");
            dto.setSpecification(selectedProduct.getSpecification() != null ? selectedProduct.getSpecification() : "");
            // Quantity is narrowed with intValue(). A missing quantity becomes 0 and a missing
            // gross weight becomes BigDecimal.ZERO.
            dto.setQuantity(selectedProduct.getQuantity() != null ? selectedProduct.getQuantity().intValue() : 0);
            dto.setGrossWeight(
                    selectedProduct.getGrossWeight() != null ? selectedProduct.getGrossWeight() : BigDecimal.ZERO);
            dto.setYolk(selectedProduct.getYolk() != null ? selectedProduct.getYolk() : "");

            // 记录实际选中的产品项ID，便于前端回显
            dto.setTargetProductItemId(selectedProduct.getProductId() != null ? selectedProduct.getProductId() : "");

            // customDetails receives the ProductInfo objects themselves, without the null defaults
            // applied to the other product fields.
            dto.setCustomDetails(userInfo.getProducts().toArray());

            System.out.println("✅ 成功设置选中产品项到DTO: " + selectedProduct.getProductName() +
                    ", 产品项ID: " + selectedProduct.getProductId() +
                    ", 是否前端指定: " + (targetProductItemId != null));
        } else {
            // 处理没有任何产品的情况，设置为默认空值
            setDefaultProductValues(dto);
            // In this branch productItems is never assigned, so it keeps whatever value a new
            // UnifiedCustomerDTO starts with.
            System.out.println("⚠️ 没有产品信息，使用默认值");
        }

        // 设置产品列表到 productItems 字段
        if (userInfo.getProducts() != null && !userInfo.getProducts().isEmpty()) {

            // 将 UserProductCartDTO 列表转换为 UnifiedCustomerDTO 列表 (ProductItem)
            List<UnifiedCustomerDTO.ProductItem> unifiedProductItems = userInfo.getProducts().stream()
                    .map(product -> {
                        // Each ProductItem gets the same null defaults as the single-product
                        // fields, so the entry for the chosen product matches those fields.
                        UnifiedCustomerDTO.ProductItem unifiedItem = new UnifiedCustomerDTO.ProductItem();
                        unifiedItem.setProductId(product.getProductId() != null ? product.getProductId() : "");
                        unifiedItem.setProductName(product.getProductName() != null ? product.getProductName() : "");
                        unifiedItem.setVariety(product.getVariety() != null ? product.getVariety() : "");
                        unifiedItem.setSpecification(
                                product.getSpecification() != null ? product.getSpecification() : "");
                        unifiedItem.setQuantity(product.getQuantity() != null ? product.getQuantity().intValue() : 0);
                        unifiedItem.setGrossWeight(
                                product.getGrossWeight() != null ? product.getGrossWeight() : BigDecimal.ZERO);
                        unifiedItem.setYolk(product.getYolk() != null ? product.getYolk() : "");
                        return unifiedItem;
                    })
                    .collect(Collectors.toList());

            // 设置到 productItems 字段
            dto.setProductItems(unifiedProductItems);
            System.out.println("✅ 成功设置 productItems 到 UnifiedCustomerDTO，数量: " + unifiedProductItems.size());

        } else {
            // 没有任何产品时 productItems 不做设置
            System.out.println("❌ 没有产品数据可设置到 productItems");
        }

        return dto;
    }

    /**
     * 从请求中获取目标产品项ID（依次检查参数、属性、请求头）
     */
    private String getTargetProductItemIdFromRequest(HttpServletRequest request) {
        // Sources are read in this order: request parameter, request attribute, then the
        // X-Target-ProductItem-Id header, and the first usable one wins. The parameter and header
        // must be non-blank and are returned trimmed. Any non-null attribute is returned as its
        // toString() without trimming.
        try {
            if (request == null) {
                System.out.println("⚠️ HttpServletRequest为null");
                return null;
            }

            // 方法1：检查请求参数
            String targetProductItemId = request.getParameter("targetProductItemId");
            // getParameter covers both query-string and form-encoded body parameters, so either
            // can carry the ID. A blank value is skipped in favour of the attribute and the
            // header.
            if (targetProductItemId != null && !targetProductItemId.trim().isEmpty()) {
                System.out.println("🎯 从URL参数获取到目标产品项ID: " + targetProductItemId);
                return targetProductItemId.trim();
            }

            // 方法2：检查请求属性
            Object attributeValue = request.getAttribute("targetProductItemId");
            if (attributeValue != null) {
                String productItemId = attributeValue.toString();
                System.out.println("🎯 从请求属性获取到目标产品项ID: " + productItemId);
                return productItemId;
            }

            // 方法3：检查请求头
            String headerValue = request.getHeader("X-Target-ProductItem-Id");
            if (headerValue != null && !headerValue.trim().isEmpty()) {
                System.out.println("🎯 从Header获取到目标产品项ID: " + headerValue);
                return headerValue.trim();
            }

            System.out.println("⚠️ 未从请求中获取到目标产品项ID");
            return null; // 返回null，由调用方处理（如使用默认逻辑）

        } catch (Exception e) {
            // A failure while reading the request degrades to null, which makes
            // findSelectedProduct fall back to the first product.
            System.err.println("❌ 获取目标产品项ID失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 安全的方式设置负责人字段
     */
    private void setManagerInfoSafely(UnifiedCustomerDTO dto, String userId) {
        // The lookup uses the user ID as received, which may be null even though the DTO's id has
        // already been defaulted to an empty string.
        try {
            System.out.println("🔍 查询用户负责人信息，用户ID: " + userId);

            // 查询该用户的负责人信息
            UsersManagements userManager = supplyUsersManagementsMapper.findByUserId(userId);

            // If the lookup finds a record, all six manager fields are copied with blank defaults.
            // If it finds none or throws, all six are blanked instead, so these fields are never
            // null in the result.
            if (userManager != null) {
                System.out.println("✅ 找到负责人信息，设置到DTO");
                dto.setManagercompany(userManager.getManagercompany() != null ? userManager.getManagercompany() : "");
                dto.setManagerdepartment(
                        userManager.getManagerdepartment() != null ? userManager.getManagerdepartment() : "");
                dto.setOrganization(userManager.getOrganization() != null ? userManager.getOrganization() : "");
                dto.setRole(userManager.getRole() != null ? userManager.getRole() : "");
                dto.setUserName(userManager.getUserName() != null ? userManager.getUserName() : "");
                dto.setAssistant(userManager.getAssistant() != null ? userManager.getAssistant() : "");

                // 调试信息：打印设置后的值
                System.out.println("📝 负责人信息详情: " +
                        "公司=" + dto.getManagercompany() +
                        ", 部门=" + dto.getManagerdepartment() +
                        ", 组织=" + dto.getOrganization() +
                        ", 角色=" + dto.getRole() +
                        ", 负责人=" + dto.getUserName() +
                        ", 协助人=" + dto.getAssistant());
            } else {
                System.out.println("⚠️ 未找到负责人信息，用户可能为公海池客户");
                // 即使没有负责人信息，也设置默认空值
                setDefaultManagerValues(dto);
            }
        } catch (Exception e) {
            // Mapper errors are not passed on, so getById can still return the customer, with
            // blank manager fields.
            System.err.println("❌ 查询负责人信息失败: " + e.getMessage());
            setDefaultManagerValues(dto);
        }
    }

    /**
     * 设置默认的负责人信息
     */
    private void setDefaultManagerValues(UnifiedCustomerDTO dto) {
        // Covers the same six fields as the found branch of setManagerInfoSafely; a new manager
        // field has to be added in both places.
        dto.setManagercompany("");
        dto.setManagerdepartment("");
        dto.setOrganization("");
        dto.setRole("");
        dto.setUserName("");
        dto.setAssistant("");
    }

    /**
     * 设置默认的产品信息
     */
    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        // Matches the single-product fields filled in convertToUnifiedDTOForPublicSea. It leaves
        // targetProductItemId, customDetails and productItems unset.
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
    }

    /**
     * 安全地设置联系信息
     */
    private void setContactInfoSafely(UnifiedCustomerDTO dto, UserProductCartDTO userInfo) {
        // Only the first contact entry is used, and any further entries in usersContacts are not
        // read.
        if (userInfo.getUsersContacts() != null && !userInfo.getUsersContacts().isEmpty()) {
            // Example: a user with two contact rows shows the wechat, account, bank and address of
            // the first row in list order.
            UserProductCartDTO.UsersContacts contact = userInfo.getUsersContacts().get(0);
            dto.setWechat(contact.getWechat() != null ? contact.getWechat() : "");
            dto.setAccount(contact.getAccount() != null ? contact.getAccount() : "");
            dto.setAccountNumber(contact.getAccountNumber() != null ? contact.getAccountNumber() : "");
            dto.setBank(contact.getBank() != null ? contact.getBank() : "");
            dto.setAddress(contact.getAddress() != null ? contact.getAddress() : "");
        } else {
            setDefaultContactValues(dto);
        }
    }

    /**
     * 设置默认的联系信息
     */
    private void setDefaultContactValues(UnifiedCustomerDTO dto) {
        // Covers the same five contact fields as the populated branch of setContactInfoSafely.
        dto.setWechat("");
        dto.setAccount("");
        dto.setAccountNumber("");
        dto.setBank("");
        dto.setAddress("");
    }

    /**
     * 辅助方法：类型转换
     * 将数据库类型转换为前端类型
     * 
     * @param databaseType 数据库中的类型 (seller, buyer, both)
     * @return 前端类型 (供应端, 客户端, BOTH)
     */
    private String convertDatabaseTypeToFrontend(String databaseType) {
        // A null type stays null here, and the caller turns it into an empty string.
        if (databaseType == null) {
            return null;
        }

        // Matching is exact and case-sensitive, so SELLER or Seller is returned unchanged rather
        // than mapped. This is the reverse of convertCustomerTypeInController: seller → 供应端 →
        // seller and both → BOTH → both.
        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                return "BOTH";
            default:
                // 如果已经是前端格式或其他值，原样返回
                return databaseType;
        }
    }

    /**
     * 根据手机号查询客户（公海池客户标记wechat数据来源）
     */
    @GetMapping("/customers/by-phone") // 根据手机号精确获取唯一客户
    public ResponseEntity<Map<String, Object>> getByPhone(@RequestParam String phoneNumber,
            HttpServletRequest request) {

        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        System.out.println("getByPhone: ---------------------------------------------------" + phoneNumber);

        // Unlike getById, this endpoint reads only through SupplyCustomerService and has no
        // wechat-first step of its own.
        Map<String, Object> response = new HashMap<>();
        try {
            // 供应端必须使用采购端认证
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            
            // All lookup and access rules for phone-based reads are inside the service. This
            // method only tags the result.
            UnifiedCustomerDTO customer = supplyCustomerService.getCustomerByPhone(phoneNumber, authInfo);
                // 🎯 如果是公海池客户，标记数据来源
            if (customer != null && customer.getLevel() != null &&
                (customer.getLevel().contains("sea-pools") || "公海池".equals(customer.getLevel()))) {
                // The tag is applied when the level contains sea-pools or equals 公海池 exactly.
                // Other levels keep whatever dataSource the service set.
                customer.setDataSource("wechat");
            }

            // A null customer still gives 200 with success true and data null.
            response.put("success", true);
            response.put("data", customer);
            return ResponseEntity.ok(response);
            
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before RuntimeException because it is a subclass
            // of it. It becomes 400, other runtime errors become 404, and checked exceptions
            // become 500.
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

    // 更新公海池靠手机号识别客户接口（wechat/private-seas/default）
    @PutMapping("/phone-customers/update")
    public ResponseEntity<Map<String, Object>> updatePhoneCustomer(
            @RequestBody UnifiedCustomerDTO updatedDTO,
            HttpServletRequest request) {

        // Steps run in this order: authenticate, normalise the type, reject anything other than
        // seller or both, then call updatePhoneBasedCustomer. Authentication comes first, so a
        // request without a login record never reaches the type check.
        Map<String, Object> response = new HashMap<>();
        try {
            // 供应端必须使用采购端认证
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("======= 开始处理公海池客户更新（wechat数据源）- 采购端 =======");
            System.out.println("手机号: " + updatedDTO.getPhoneNumber());
            System.out.println("原始等级: " + updatedDTO.getLevel());
            System.out.println("负责人信息: " + authInfo.getUserName());

              // ✅ 在Controller层也进行类型转换，确保安全
              System.out.println("🔄 Controller层类型转换前: " + updatedDTO.getType());
              String originalType = updatedDTO.getType();
              // A null type becomes seller here, so a request without a type passes the check
              // below.
              String convertedType = convertCustomerTypeInController(originalType);
              updatedDTO.setType(convertedType);
              System.out.println("🔄 Controller层类型转换后: " + originalType + " → " + convertedType);

            System.out.println("🔐 负责人认证信息: 公司=" + authInfo.getManagercompany() +
                    ", 部门=" + authInfo.getManagerdepartment() +
                    ", 组织=" + authInfo.getOrganization() +
                    ", 角色=" + authInfo.getRole() +
                    ", 负责人=" + authInfo.getUserName() +
                    ", 协助人=" + authInfo.getAssistant());

            // ✅ 权限校验 - 采购员只能更新为seller或both类型
            if (!"seller".equals(updatedDTO.getType()) && !"both".equals(updatedDTO.getType())) {
                // The check runs after normalisation. 供应端, SELLER and seller all pass as seller,
                // and BOTH or both pass as both. buyer, 客户端 and any unknown value get 400.
                System.out.println("❌ 权限校验失败：采购员只能更新为seller或both类型，当前类型: " + updatedDTO.getType());
                response.put("success", false);
                response.put("message", "采购员权限只能更新为供应端类型客户");
                return ResponseEntity.badRequest().body(response);
            }

       
            // 调用 Service 更新（手机号 + wechat数据源）
            System.out.println("🔄 调用Service更新方法...");
           
            // A false result gives 500 with a generic failure message. Exceptions thrown by the
            // service also end as 500 through the catch below.
            boolean success = supplyCustomerService.updatePhoneBasedCustomer(updatedDTO, authInfo);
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


    

            // 安全的类型转换方法
        private String convertCustomerTypeInController(String originalType) {
        // Null maps to seller, which is one of the two values the update endpoints accept.
        if (originalType == null) {
            return "seller"; // 默认值
        }
            
        // Upper-casing makes the Latin names case-insensitive, e.g. Both → BOTH → both and Seller
        // → seller. toUpperCase leaves the Chinese labels unchanged, so they must match exactly.
        // Unknown values come back in their original case, e.g. vip stays vip and is then
        // rejected.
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

    
    // 更新非公海池（wechat/private-seas/default）
    @PutMapping("/customers/update")
    public ResponseEntity<Map<String, Object>> updateCustomer(@RequestBody UnifiedCustomerDTO updatedDTO,
            HttpServletRequest request) {
        // Steps run in this order: correct the data source, authenticate, normalise and check the
        // type, then route by data source. Each route checks that the record exists before
        // updating it.
        Map<String, Object> response = new HashMap<>();

        try {
            System.out.println("======= 🔄 开始更新非公海池客户信息（采购端） =======");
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

            System.out.println("=== 负责人信息 ===");
            System.out.println("负责人公司: " + updatedDTO.getManagercompany());
            System.out.println("负责人部门: " + updatedDTO.getManagerdepartment());
            System.out.println("负责人组织: " + updatedDTO.getOrganization());
            System.out.println("负责人角色: " + updatedDTO.getRole());
            System.out.println("负责人姓名: " + updatedDTO.getUserName());
            System.out.println("协助人: " + updatedDTO.getAssistant());

            // 1. 数据源验证与修正
            String originalDataSource = updatedDTO.getDataSource();
            // May switch a default request to wechat when the phone number or ID is found in the
            // wechat source. The corrected value is written back to the DTO, so the service calls
            // below see it.
            String verifiedDataSource = verifyAndCorrectDataSource(updatedDTO);

            // 如果数据源被修正，更新到DTO中
            if (!Objects.equals(originalDataSource, verifiedDataSource)) {
                System.out.println("🔄 数据源自动修正: " + originalDataSource + " → " + verifiedDataSource);
                updatedDTO.setDataSource(verifiedDataSource);
            }

            // 2. 两种数据源均校验采购端认证信息
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            // The same purchasing-side check applies whichever data source was chosen.
            if (authInfo == null) {
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            // ✅ 类型转换
            System.out.println("🔄 Controller层类型转换前: " + updatedDTO.getType());
            String originalType = updatedDTO.getType();
            String convertedType = convertCustomerTypeInController(originalType);
            updatedDTO.setType(convertedType);
            System.out.println("🔄 Controller层类型转换后: " + originalType + " → " + convertedType);



            // 4. 数据验证
            System.out.println("=== 数据验证 ===");
            // These checks only print. The phone and type rules are enforced later, by the type
            // check and by the branch for each data source.
            System.out.println("手机号是否为空: "
                    + (updatedDTO.getPhoneNumber() == null || updatedDTO.getPhoneNumber().trim().isEmpty()));
            System.out.println("客户类型是否有效: "
                    + ("seller".equals(updatedDTO.getType()) || "both".equals(updatedDTO.getType())));
            System.out.println("=========================================");
            

             // 5. 使用修正后的数据源
            String dataSource = verifiedDataSource;
            System.out.println("🔄 使用修正后的数据源: " + dataSource);


             // ✅ 采购端权限校验 - 采购员只能更新为seller或both类型
            System.out.println("🔐 ====== 开始权限校验 ======");
            System.out.println("🔐 当前类型: " + updatedDTO.getType());

            // Same rule as in updatePhoneCustomer, applied after the same normalisation.
            if ( !"seller".equals(updatedDTO.getType()) && !"both".equals(updatedDTO.getType())) {
                System.out.println("❌ 权限校验失败：采购员只能更新为seller或both类型，当前类型: " + updatedDTO.getType());
                response.put("success", false);
                response.put("message", "采购员权限只能更新为供应端类型客户");
                return ResponseEntity.badRequest().body(response);
            }
            
            System.out.println("✅ 权限校验通过");

            // 6. 根据数据源调用不同的服务方法
            if ("wechat".equals(dataSource)) {
                // wechat数据源：通过phone_number更新
                System.out.println("🎯 使用wechat数据源更新客户信息");

                // The wechat route finds the record by phone number, so a phone is required. The
                // IllegalArgumentException is caught below and returned as 400.
                if (updatedDTO.getPhoneNumber() == null || updatedDTO.getPhoneNumber().trim().isEmpty()) {
                    throw new IllegalArgumentException("更新微信数据源时手机号不能为空");
                }

                // 确保数据源存在
                UserProductCartDTO wechatCustomer = supplyPoolCustomerService
                        .getWechatCustomerByPhone(updatedDTO.getPhoneNumber());
                // Existence is checked before the update, so a missing record gives 400 with its
                // own message instead of reaching the service.
                if (wechatCustomer == null) {
                    System.out.println("❌ wechat数据源中未找到该客户，手机号: " + updatedDTO.getPhoneNumber());
                    response.put("success", false);
                    response.put("message", "微信数据源中未找到该客户信息");
                    return ResponseEntity.badRequest().body(response);
                }

                // Success is reported once this call returns. An exception from it goes to the
                // catch blocks below.
                supplyCustomerService.updateWechatCustomer(updatedDTO, authInfo, true);

            } else if ("default".equals(dataSource)) {
                // default数据源：通过公司ID更新
                System.out.println("🎯 使用默认数据源更新");

                // The default route finds the record by ID, so a non-blank ID is required.
                if (updatedDTO.getId() == null || updatedDTO.getId().trim().isEmpty()) {
                    throw new IllegalArgumentException("更新默认数据源时公司ID不能为空");
                }

                // 确保数据源存在
                boolean exists = supplyCustomerService.checkDefaultCustomerExists(updatedDTO.getId());
                if (!exists) {
                    System.out.println("❌ default数据源中不存在ID为" + updatedDTO.getId() + "的客户");
                    response.put("success", false);
                    response.put("message", "默认数据源中未找到该客户，请检查ID或数据源是否正确");
                    return ResponseEntity.badRequest().body(response);
                }

                // A false result means no row changed, which the message puts down to unchanged
                // data or a wrong ID. The response is 500.
                boolean success = supplyCustomerService.updateDefaultCustomer(updatedDTO, authInfo);
                if (!success) {
                    System.out.println("❌ SQL执行成功但未更新任何记录，可能数据未变化或记录不存在");
                    response.put("success", false);
                    response.put("message", "更新失败，未找到可更新的客户记录（可能数据无变化或ID错误）");
                    return ResponseEntity.internalServerError().body(response);
                }

            } else {
                // Reached for a null, empty or unrecognised data source, since
                // verifyAndCorrectDataSource returns such values unchanged.
                System.out.println("❌ 不支持的数据源: " + dataSource);
                response.put("success", false);
                response.put("message", "不支持的数据源: " + dataSource);
                return ResponseEntity.badRequest().body(response);
            }

            // 7. 返回成功响应，包含修正后的数据源信息
            Map<String, Object> result = new HashMap<>();
            // The success body is a new map that carries both the original and the corrected data
            // source.
            result.put("success", true);
            result.put("message", "客户信息更新成功");
            result.put("correctedDataSource", verifiedDataSource); // 返回修正后的数据源
            result.put("originalDataSource", originalDataSource);   // 返回原始数据源

            // dataSourceCorrected is present only when the two differ; otherwise the key is absent
            // rather than false. Example: original default with the phone found in wechat gives
            // correctedDataSource wechat, dataSourceCorrected true and the longer message.
            if (!Objects.equals(originalDataSource, verifiedDataSource)) {
                result.put("dataSourceCorrected", true);
                result.put("message", "客户信息更新成功（数据源已自动修正）");
            }

            return ResponseEntity.ok(result);

        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException from the missing phone or ID checks arrives here and
            // becomes 400. Other runtime errors become 404 and checked exceptions become 500.
            response.put("success", false);
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        } catch (RuntimeException e) {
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
     * 数据源验证与修正方法
     * 根据客户ID和手机号检查wechat数据源，自动修正数据源
     */
    private String verifyAndCorrectDataSource(UnifiedCustomerDTO updatedDTO) {
        // Only a default request is ever changed, and only to wechat. A wechat request is accepted
        // without any lookup.
        String dataSource = updatedDTO.getDataSource();
        String customerId = updatedDTO.getId();
        String phoneNumber = updatedDTO.getPhoneNumber();

        System.out.println("🔍 开始验证数据源...");
        System.out.println("📱 手机号: " + phoneNumber);
        System.out.println("🆔 客户ID: " + customerId);
        System.out.println("📊 前端指定数据源: " + dataSource);

        // 如果前端指定了wechat，直接信任
        if ("wechat".equals(dataSource)) {
            System.out.println("✅ 数据源验证通过：wechat");
            return dataSource;
        }

        // 如果前端指定了default，需要验证
        if ("default".equals(dataSource)) {
            // Phone is checked before ID, so when both are present a phone match decides. The ID
            // check uses getPublicSeaCustomerInfo, the same lookup getById uses for its wechat
            // step. Example: default with an unknown phone but an ID found in wechat still returns
            // wechat.
            try {
                // 1. 通过手机号检查
                if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
                    System.out.println("🔍 通过手机号检查wechat数据源: " + phoneNumber);
                    UserProductCartDTO wechatCustomer = supplyPoolCustomerService.getWechatCustomerByPhone(phoneNumber);

                    if (wechatCustomer != null) {
                        System.out.println("🎯 检测到客户存在于wechat数据源（通过手机号），自动修正数据源");
                        return "wechat";
                    }
                }

                // 2. 通过客户ID检查
                if (customerId != null && !customerId.trim().isEmpty()) {
                    System.out.println("🔍 通过客户ID检查wechat数据源: " + customerId);
                    UserProductCartDTO wechatCustomer = supplyPoolCustomerService
                            .getPublicSeaCustomerInfo(customerId);

                    if (wechatCustomer != null) {
                        System.out.println("🎯 检测到客户存在于wechat数据源（通过客户ID），自动修正数据源");
                        return "wechat";
                    }
                }

                // 3. 如果都没找到，保持default数据源
                System.out.println("✅ 数据源验证通过：default（客户确实在default数据源中）");
                return dataSource;

            } catch (Exception e) {
                // A lookup failure keeps default rather than failing the update. The existence
                // check in the default route then decides what happens.
                System.err.println("❌ 数据源验证失败: " + e.getMessage());
                // 验证失败时保持原始数据源
                return dataSource;
            }
        }

        // 其他数据源类型保持不变
        System.out.println("⚠️ 不支持的数据源类型: " + dataSource);
        // Null, empty and unknown values come back unchanged, and updateCustomer rejects them with
        // 400.
        return dataSource;
    }

}
