/*
 * Serves the supply-side customer pool over HTTP under /supply/pool, merging enterprise records
 * and Wechat user records into one view keyed by phone number. The two list endpoints first
 * resolve the caller from the Authorization header through LoginService. They then read enterprise
 * rows from SupplyEnterpriseService and Wechat rows from SupplyPoolCustomerService, load
 * responsible-manager rows for all Wechat users in one mapper call, and fold everything into a
 * HashMap. Type values are stored as seller, buyer and both but answered as 供应端, 客户端 and BOTH,
 * converted by a pair of private mappers. The other endpoints pass a phone duplicate check,
 * customer creation and single-source lookups through to the enterprise service.
 */
package com.example.web.controller;

import com.example.web.dto.EnterpriseInfoDTO;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UnifiedCustomerDTO;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.Contacts;
import com.example.web.entity.Enterprise;
import com.example.web.entity.Managers;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.service.LoginService;
import com.example.web.service.SupplyCustomerService;
import com.example.web.service.SupplyEnterpriseService;
import com.example.web.service.SupplyPoolCustomerService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 供应端客户信息统一控制器
 * 处理企业客户和微信用户数据，通过dataSource字段区分Enterprise和Wechat来源
 */
@RestController
@RequestMapping("/supply/pool")
@CrossOrigin(origins = "*")
public class SupplyEnterpriseController {

    /**
     * Supplies enterprise records, the phone duplicate check and customer creation; both merged
     * list endpoints start from its getAllEnterpriseInfo result.
     */
    @Autowired
    private SupplyEnterpriseService supplyenterpriseService;

    /**
     * Source of the Wechat customer rows: a list fetched with the caller's auth info, or the full
     * list for the all-customers endpoint.
     */
    @Autowired
    private SupplyPoolCustomerService supplypoolCustomerService;

    /**
     * Used only to decide whether a Wechat customer that is not in a public sea pool is visible to
     * the caller.
     */
    @Autowired
    private SupplyCustomerService supplycustomerService;

    /**
     * Loads responsible-manager rows for many Wechat user IDs in one query, so building each entry
     * needs no lookup of its own.
     */
    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    /**
     * Turns the Authorization header value into the login-time attribute map from which the
     * caller's identity and scope are built.
     */
    @Autowired
    private LoginService loginService;

    /**
     * 将前端类型值转换为数据库类型值
     */
    private String convertFrontendTypeToDatabase(String frontendType) {
        // Null passes through, so a missing type stays missing; addCustomer then rejects it
        // because null equals neither seller nor both.
        if (frontendType == null) {
            return null;
        }

        // Maps display labels back to stored values, e.g. 供应端 to seller and BOTH to both. Any
        // other input, including a value that is already stored form such as seller, comes back
        // unchanged, so a second call on the result changes nothing.
        switch (frontendType) {
            case "供应端":
                return "seller";
            case "客户端":
                return "buyer";
            case "BOTH":
                return "both";
            default:
                return frontendType; // 如果已经是数据库值，直接返回
        }
    }

    /**
     * 将数据库类型值转换为前端类型值
     */
    private String convertDatabaseTypeToFrontend(String databaseType) {
        // Null stays null; the converters below turn that null into an empty string, while
        // convertTypesForFrontend writes it back as null.
        if (databaseType == null) {
            return null;
        }

        // Inverse of convertFrontendTypeToDatabase. Because labels fall to the default branch
        // unchanged, a value converted once survives a second pass: seller becomes 供应端, and 供应端
        // then hits the default and is returned as is. convertTypesForFrontend relies on this,
        // since the merged DTOs were converted when they were built.
        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                return "BOTH";
            default:
                return databaseType; // 如果已经是正确格式，直接返回
        }
    }

    /**
     * 为前端转换类型值
     */
    private Map<String, Object> convertTypesForFrontend(Map<String, Object> response) {
        // Rewrites type fields in place on whatever sits under the data key and hands back the
        // same map; a response without a data key passes through untouched.
        if (response.containsKey("data")) {
            Object data = response.get("data");

            // 处理Map结构的数据
            if (data instanceof Map<?, ?>) {
                // The cast is unchecked; it holds for the maps stored by the two merged endpoints,
                // whose values are all UnifiedCustomerDTO.
                @SuppressWarnings("unchecked")
                Map<String, UnifiedCustomerDTO> dataMap = (Map<String, UnifiedCustomerDTO>) data;
                for (UnifiedCustomerDTO dto : dataMap.values()) {
                    // Every DTO built in this class already has its dataSource set to enterprise,
                    // wechat or mixed, so the wechat default below only reaches DTOs produced
                    // elsewhere.
                    String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                    dto.setType(frontendType);
                    // 未标记数据源的数据默认为wechat数据源
                    if (dto.getDataSource() == null) dto.setDataSource("wechat");
                }
            }
            // 处理List结构的数据
            else if (data instanceof List<?> dataList) {

                // A list may mix unified DTOs and EnterpriseInfoDTO objects; items of any other
                // type are left as they are.
                for (Object item : dataList) {
                    if (item instanceof UnifiedCustomerDTO) {
                        UnifiedCustomerDTO dto = (UnifiedCustomerDTO) item;
                        String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                        dto.setType(frontendType);
                        // 未标记数据源的数据默认为wechat数据源
                        if (dto.getDataSource() == null) dto.setDataSource("wechat");
                    } else if (item instanceof EnterpriseInfoDTO enterpriseInfo) {
                        // 兼容原有的EnterpriseInfoDTO
                        if (enterpriseInfo.getEnterprise() != null) {
                            // EnterpriseInfoDTO keeps its type on the nested Enterprise, so
                            // conversion runs only when that part is present.
                            String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
                            enterpriseInfo.getEnterprise().setType(frontendType);
                        }
                    }
                }
            }
            // 单个对象的情况
            else if (data instanceof UnifiedCustomerDTO) {
                // A single unified DTO under data gets the same treatment as each element of a map
                // or list.
                UnifiedCustomerDTO dto = (UnifiedCustomerDTO) data;
                String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                dto.setType(frontendType);
                // 未标记数据源的数据默认为wechat数据源
                if (dto.getDataSource() == null) dto.setDataSource("wechat");
            } else if (data instanceof EnterpriseInfoDTO enterpriseInfo) {
                // Same nested-Enterprise rule as for list items.
                if (enterpriseInfo.getEnterprise() != null) {
                    String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
                    enterpriseInfo.getEnterprise().setType(frontendType);
                }
            }
        }
        // The same instance that was passed in, now holding display labels.
        return response;
    }

    /**
     * 检查电话号码是否重复 - 供应端接口（双数据源）
     */
    @GetMapping("/customers/check-phone")
    public ResponseEntity<Map<String, Object>> checkPhoneNumber(@RequestParam String phoneNumber) {
        System.out.println("电话号码重复检查接口（双数据源）:------------" + phoneNumber);
        Map<String, Object> response = new HashMap<>();

        // A missing or blank parameter is answered with 400 before any lookup; isDuplicate is
        // still set to false so the client always finds that key.
        if (!StringUtils.hasText(phoneNumber)) {
            response.put("success", false);
            response.put("message", "电话号码不能为空");
            response.put("isDuplicate", false);
            return ResponseEntity.badRequest().body(response);
        }

        // 验证电话号码格式
        if (!phoneNumber.matches("^1[3-9]\\d{9}$")) {
            // The pattern demands exactly 11 digits, a leading 1 and a second digit from 3 to 9:
            // 13900000000 passes, 12000000000 fails on its second digit, and a ten-digit number
            // fails on length.
            response.put("success", false);
            response.put("message", "请输入有效的11位手机号码");
            response.put("isDuplicate", false);
            return ResponseEntity.badRequest().body(response);
        }

        // Reached only with a well-formed number; the service decides what counts as taken.
        boolean isDuplicate = supplyenterpriseService.isPhoneNumberDuplicate(phoneNumber);

        response.put("success", true);
        response.put("isDuplicate", isDuplicate);
        response.put("message", isDuplicate ? "电话号码已存在" : "电话号码可用");

        return ResponseEntity.ok(response);
    }

    /**
     * 新增客户信息 - 供应端接口
     */
    @PostMapping("/inputcustomers")
    public ResponseEntity<Map<String, Object>> addCustomer(@Valid UnifiedCustomerDTO dto, BindingResult result) {
        // Fields are bound from request parameters, not a JSON body, because the DTO has @Valid
        // without @RequestBody; the BindingResult right after it lets validation errors be
        // answered here instead of being raised.
        System.out.println("新增客户信息:------------");
        System.out.println("原始类型: " + dto.getType());
        System.out.println(dto.getPhoneNumber() + "----" + dto.getCreated_at() + "----" + dto.getNickName() + "----" + dto.getUserName());
        Map<String, Object> response = new HashMap<>();

        // 参数校验
        if (result.hasErrors()) {
            // Only one field error is reported even when several fields failed.
            response.put("success", false);
            response.put("message", "参数错误：" + result.getFieldError().getDefaultMessage());
            return ResponseEntity.badRequest().body(response);
        }

        // 将前端类型转换为数据库类型
        String databaseType = convertFrontendTypeToDatabase(dto.getType());
        // The type is rewritten before the permission check, so a client may send either 供应端 or
        // seller and both reach the same stored value.
        dto.setType(databaseType);
        System.out.println("转换后类型: " + dto.getType());

        System.out.println("权限校验 - 当前类型: " + dto.getType() + ", 是否seller: " + "seller".equals(dto.getType()) + ", 是否both: " + "both".equals(dto.getType()));
        // 权限验证：采购端权限只能新增seller类型或both类型客户（数据库值）
        if (!"seller".equals(dto.getType()) && !"both".equals(dto.getType())) {
            // Only seller and both pass: 客户端 becomes buyer and is refused, as is a missing type,
            // which stays null, and any unknown label, which passes through unconverted.
            response.put("success", false);
            response.put("message", "采购端权限只能新增供应端类型客户和BOTH类型客户");
            return ResponseEntity.badRequest().body(response);
        }

        // 验证电话号码唯一性
        if (supplyenterpriseService.isPhoneNumberDuplicate(dto.getPhoneNumber())) {
            // The duplicate check runs before the save, so a taken number is rejected with 400 and
            // isDuplicate true, which lets the client tell it apart from other failures.
            response.put("success", false);
            response.put("message", "电话号码已存在，添加失败");
            response.put("isDuplicate", true);
            return ResponseEntity.badRequest().body(response);
        }

        // Only the save is wrapped: an exception from it, or a false result, becomes a 500
        // carrying the message text.
        try {
            // 保存客户信息
            boolean success = supplyenterpriseService.addCustomer(dto);

            if (success) {
                response.put("success", true);
                response.put("message", "新增客户成功");
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", "新增客户失败");
                return ResponseEntity.internalServerError().body(response);
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "服务器错误：" + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 获取所有客户信息 - 供应端采购池接口（双数据源查询 + 负责人权限验证）
     * 查询 Enterprise + Wechat 两个数据源，使用手机号字段进行合并
     */
    @ResponseBody
    @GetMapping("/customers")
    public ResponseEntity<Map<String, Object>> getAllCustomers(HttpServletRequest request) {
        // Steps run in a fixed order: authenticate, read and filter enterprise rows, read and
        // filter Wechat rows, merge by phone, then convert types for display. Enterprise entries
        // go into the map first, so a Wechat row with the same phone enriches the enterprise entry
        // instead of replacing it.
        System.out.println("====================================================");
        System.out.println("🔄 [采购端] 开始获取所有客户信息 - 双数据源查询 + 负责人过滤");
        System.out.println("====================================================");
        Map<String, Object> response = new HashMap<>();

        try {
            // 从请求中获取用户认证信息（采购端）
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("✅ 获取到用户认证信息: " + authInfo.getUserName());
            System.out.println("🔐 负责人过滤条件: 公司=" + authInfo.getManagercompany() +
                    ", 部门=" + authInfo.getManagerdepartment());

            // 使用Map存储合并后的数据，手机号作为键
            Map<String, UnifiedCustomerDTO> resultMap = new HashMap<>();

            // ===== 第一阶段：获取Enterprise数据源（带负责人过滤）=====
            System.out.println("🏢 开始获取企业数据...");
            // Enterprise rows are read in full and then filtered in memory through
            // hasManagerPermission; rows without a Managers object stay visible.
            List<EnterpriseInfoDTO> enterpriseData = supplyenterpriseService.getAllEnterpriseInfo();

            // 应用企业客户的负责人过滤
            List<EnterpriseInfoDTO> filteredEnterpriseData = enterpriseData.stream()
                    .filter(enterpriseInfo -> hasManagerPermission(enterpriseInfo, authInfo))
                    .collect(Collectors.toList());

            System.out.println("✅ 企业数据查询完成");
            System.out.println("📊 企业数据条数: " + enterpriseData.size() + " → 过滤后: " + filteredEnterpriseData.size());

            // Counts every put into the map, so two enterprise rows sharing a phone are counted
            // twice while the map keeps only the later one.
            int enterpriseCount = 0;
            if (filteredEnterpriseData != null) {
                for (EnterpriseInfoDTO enterpriseInfo : filteredEnterpriseData) {
                    // A failure on one row is logged and the loop moves on, so one bad record does
                    // not empty the whole response.
                    try {
                        UnifiedCustomerDTO dto = convertToUnifiedDTOFromEnterprise(enterpriseInfo);
                        // 使用手机号作为合并主键，如果没有手机号则使用ID作为fallback
                        String key = (dto.getPhoneNumber() != null && !dto.getPhoneNumber().isEmpty()) ? dto.getPhoneNumber() : dto.getId();
                        // The key is the phone number when present, else the enterprise ID. The
                        // converter turns a null phone into an empty string, so the isEmpty test
                        // is what sends phoneless rows to the ID; rows with neither are logged and
                        // skipped.
                        if (StringUtils.hasText(key)) {
                            resultMap.put(key, dto);
                            enterpriseCount++;

                            // 显示前3条数据样例
                            if (enterpriseCount <= 3) {
                                System.out.println("📝 企业客户样例 " + enterpriseCount + ": 公司=" + dto.getCompany() + ", 联系人=" + dto.getNickName() + ", 手机=" + dto.getPhoneNumber() + ", 类型=" + dto.getType());
                            }
                        } else {
                            System.out.println("⚠️ 跳过无有效标识的企业数据");
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理企业数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                System.out.println("✅ 企业数据源成功处理: " + enterpriseCount + " 条记录");
            }

            // ===== 第二阶段：获取Wechat数据源（带负责人过滤）=====
            System.out.println("📱 开始获取wechat数据...");
            long wechatStartTime = System.currentTimeMillis();
            // The Wechat list is fetched with the caller's auth info, and each row is still
            // checked below through hasPermissionToViewWechatCustomer.
            List<UserProductCartDTO> userData = supplypoolCustomerService.getAllCustomers(authInfo);

            // 获取所有客户的根id用于批量查询负责人信息
            List<String> allUserIds = new ArrayList<>();
            // IDs are gathered from the unfiltered list, so the manager lookup also covers rows
            // that the permission check later drops.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    if (userInfo.getUserId() != null && !userInfo.getUserId().isEmpty()) {
                        allUserIds.add(userInfo.getUserId());
                    }
                }
            }

            // 批量查询负责人信息并构建Map
            Map<String, UsersManagements> managerMap = new HashMap<>();
            // The mapper is called only when at least one ID was collected.
            if (!allUserIds.isEmpty()) {
                try {
                    // If several manager rows share a user ID, the later one overwrites the
                    // earlier in managerMap. A failed batch query is only logged; the map stays as
                    // it stood, and new Wechat entries without a match get blank manager fields.
                    List<UsersManagements> allManagers = supplyUsersManagementsMapper.findByUserIds(allUserIds);
                    for (UsersManagements manager : allManagers) {
                        if (manager.getUserId() != null) {
                            managerMap.put(manager.getUserId(), manager);
                        }
                    }
                    System.out.println("✅ 批量查询负责人信息完成，共获取 " + allManagers.size() + " 条记录");
                } catch (Exception e) {
                    System.err.println("❌ 批量查询负责人信息失败: " + e.getMessage());
                }
            }

            // 应用权限过滤（Wechat数据源）
            List<UserProductCartDTO> filteredUserData = new ArrayList<>();
            // Rows whose permission check throws are logged and left out, the same outcome as a
            // denied check.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    try {
                        if (hasPermissionToViewWechatCustomer(userInfo, authInfo)) {
                            filteredUserData.add(userInfo);
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 检查用户权限时出错: " + e.getMessage());
                    }
                }
            }

            long wechatEndTime = System.currentTimeMillis();
            System.out.println("✅ Wechat数据查询完成");
            System.out.println("📊 Wechat数据条数: " + userData.size() + " → 过滤后: " + filteredUserData.size());
            System.out.println("⏱️ Wechat查询耗时: " + (wechatEndTime - wechatStartTime) + "ms");

            int wechatCount = 0;
            int updateCount = 0;

            if (filteredUserData != null) {
                for (UserProductCartDTO userInfo : filteredUserData) {
                    try {
                        // Wechat rows merge only by phone number, never by ID; a row without a
                        // phone is skipped entirely.
                        String key = userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "";
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无手机号的用户数据");
                            continue;
                        }

                        // 检查是否已存在相同手机号的数据
                        if (resultMap.containsKey(key)) {
                            // 更新现有记录，合并数据（主要是产品信息和level）
                            UnifiedCustomerDTO existingDto = resultMap.get(key);
                            // A phone already in the map, from an enterprise row or an earlier
                            // Wechat row, is merged instead of replaced. Example: an enterprise
                            // entry keyed 13900000000 meets a Wechat row with the same phone,
                            // keeps its own fields, takes only missing product and level data, and
                            // is counted in updateCount.
                            updateUnifiedDTOWithWechatData(existingDto, userInfo);
                            updateCount++;
                        } else {
                            // 新增wechat数据
                            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo, managerMap);
                            // A phone seen for the first time becomes a standalone wechat entry
                            // with first-product fields and manager data from managerMap.
                            resultMap.put(key, dto);
                            wechatCount++;
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理用户数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                System.out.println("✅ Wechat数据源成功处理: " + wechatCount + " 条新记录, " + updateCount + " 条更新记录");
            }

            // ===== 数据统计和日志输出 =====
            printFinalStatistics(resultMap, enterpriseCount, wechatCount, updateCount);

            // total is the number of distinct keys, which is below enterpriseCount plus
            // wechatCount whenever enterprise rows collided on a key; updateCount counts Wechat
            // rows folded into existing entries.
            response.put("success", true);
            // data is serialised as a JSON object keyed by phone number or enterprise ID, not as
            // an array.
            response.put("data", resultMap);
            response.put("message", "获取客户信息成功");
            response.put("total", resultMap.size());
            response.put("enterpriseCount", enterpriseCount);
            response.put("wechatCount", wechatCount);
            response.put("updateCount", updateCount);

            // The second type conversion leaves the labels set during building unchanged, as
            // traced in convertDatabaseTypeToFrontend.
            return ResponseEntity.ok(convertTypesForFrontend(response));

        } catch (Exception e) {
            // Anything not caught per row, such as a failing service fetch, ends the request with
            // 500 and the exception message.
            System.err.println("❌ 获取客户信息失败: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 从HTTP请求中获取负责人认证信息 - 严格区分采购端和销售端
     */
    private ManagerAuthInfo getManagerAuthInfoFromRequest(HttpServletRequest request, boolean isSupplySide) {
        // Returns either a fully populated ManagerAuthInfo or null; every rejection below returns
        // null rather than throwing.
        System.out.println("🔍 严格检查认证信息，期望端类型: " + (isSupplySide ? "采购端" : "销售端"));

        // 认证信息取自登录时记录的信息（请求头 Authorization: Bearer token），不采信请求参数
        Map<String, Object> loginAuthInfo = loginService.getAuthInfo(request.getHeader("Authorization"));
        // Identity comes only from the record LoginService keeps for the Authorization header
        // value; request parameters are never consulted, and no record means not logged in.
        if (loginAuthInfo == null) {
            System.out.println("❌ 未登录或token无效");
            return null;
        }
        // Each attribute is cast to String, so the login record must store them as strings or
        // null.
        String managerId = (String) loginAuthInfo.get("managerId");
        String managercompany = (String) loginAuthInfo.get("company");
        String managerdepartment = (String) loginAuthInfo.get("department");
        String organization = (String) loginAuthInfo.get("organization");
        String role = (String) loginAuthInfo.get("role");
        String userName = (String) loginAuthInfo.get("userName");
        String assistant = (String) loginAuthInfo.get("assistant");

        // 基本验证：确保有用户名
        if (userName == null || userName.trim().isEmpty()) {
            // A user name holding only spaces is treated like a missing one.
            System.out.println("❌ 用户名为空，无法获取认证信息");
            return null;
        }

        // 严格的系统端验证
        if (managerdepartment == null) {
            // Checked before the side rules because they call contains on the department.
            System.out.println("❌ 部门信息为空");
            return null;
        }

        // 采购端验证 - 必须包含"采购"且不包含"销售"
        if (isSupplySide) {
            // Supply side: the department must contain 采购 and must not contain 销售. Example: 采购一部
            // passes, 采购销售部 fails because it holds both, and 销售部 fails because it lacks 采购.
            if (!managerdepartment.contains("采购") || managerdepartment.contains("销售")) {
                System.out.println("❌ 采购端认证失败: 部门 '" + managerdepartment + "' 不符合采购端要求");
                return null;
            }
            System.out.println("✅ 采购端认证通过");
        }
        // 销售端验证 - 必须包含"销售"且不包含"采购"
        else {
            // Mirror rule for the sales side: 销售一部 passes, while anything containing 采购 fails.
            if (!managerdepartment.contains("销售") || managerdepartment.contains("采购")) {
                System.out.println("❌ 销售端认证失败: 部门 '" + managerdepartment + "' 不符合销售端要求");
                return null;
            }
            System.out.println("✅ 销售端认证通过");
        }

        // 公司信息验证
        if (managercompany == null || managercompany.trim().isEmpty()) {
            // A blank company is refused here, so every returned authInfo carries a company with
            // visible text.
            System.out.println("❌ 公司信息为空");
            return null;
        }

        // 创建认证信息对象
        ManagerAuthInfo authInfo = new ManagerAuthInfo(
                managerId != null ? managerId : "",
                managercompany != null ? managercompany : "", // 确保不为null
                managerdepartment != null ? managerdepartment : "",
                organization != null ? organization : "",
                role != null ? role : "",
                userName,
                assistant != null ? assistant : ""
        );

        // No field of authInfo is null from here on: the ternaries above turn a missing managerId,
        // organization, role or assistant into an empty string, and the checks before them already
        // guaranteed the rest. isManagerMatch depends on this.
        System.out.println("🎯 认证信息详情: 系统类型=" + (isSupplySide ? "采购端" : "销售端") +
                ", 公司=" + authInfo.getManagercompany() +
                ", 部门=" + authInfo.getManagerdepartment() +
                ", 组织=" + authInfo.getOrganization() +
                ", 角色=" + authInfo.getRole() +
                ", 负责人=" + authInfo.getUserName() +
                ", 协助人=" + authInfo.getAssistant());

        // The record is built fresh on each request; nothing is kept between calls.
        return authInfo;
    }

    /**
     * 检查企业客户负责人权限
     */
    private boolean hasManagerPermission(EnterpriseInfoDTO enterpriseInfo, ManagerAuthInfo authInfo) {
        // 如果负责人信息为空，默认允许查看
        if (enterpriseInfo.getManagers() == null) {
            // A missing Managers object makes the enterprise visible to every caller who passed
            // the purchasing-side login check.
            System.out.println("✅ 企业客户无负责人信息，允许查看");
            return true;
        }

        // 匹配负责人信息
        return isManagerMatch(enterpriseInfo.getManagers(), authInfo);
    }

    /**
     * 匹配负责人信息（基础版本）
     */
    private boolean isManagerMatch(Managers manager, ManagerAuthInfo authInfo) {
        // 基础权限匹配逻辑：
        // 1. 公司匹配
        // 2. 部门匹配
        // 3. 组织匹配
        // 4. 角色匹配
        // 5. 负责人匹配

        boolean match = (authInfo.getManagercompany() == null ||
                authInfo.getManagercompany().equals(manager.getManagercompany()))
                && (authInfo.getManagerdepartment() == null ||
                authInfo.getManagerdepartment().equals(manager.getManagerdepartment()))
                && (!StringUtils.hasText(authInfo.getOrganization()) ||
                authInfo.getOrganization().equals(manager.getOrganization()))
                && (!StringUtils.hasText(authInfo.getRole()) ||
                authInfo.getRole().equals(manager.getRole()))
                && (authInfo.getUserName() == null ||
                authInfo.getUserName().equals(manager.getUserName()));

        // Since authInfo never holds nulls, the null guards above never fire: company, department
        // and user name must equal the manager's values exactly, while organization and role are
        // compared only when the caller's value has text. Example: a caller with an empty role
        // matches any manager role, but a company differing in one character is refused.
        System.out.println("🔐 企业负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        // Comparisons use String.equals, so case and surrounding spaces count.
        return match;
    }

    /**
     * 检查用户是否有权限查看特定的微信客户
     */
    private boolean hasPermissionToViewWechatCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // Any exception in the check, including one from the service, turns into false, so an
        // error hides the customer instead of showing it.
        try {
            System.out.println("🔐 开始检查微信客户权限，用户ID: " + userInfo.getUserId());

            // 第一步：检查是否是公海池客户（自动放行）
            if (isPublicSeaCustomer(userInfo)) {
                // Public-sea rows are visible to every authenticated purchasing caller without
                // asking the service.
                System.out.println("✅ 公海池客户，无需负责人权限验证");
                return true;
            }

            // 第二步：调用底层权限检查
            System.out.println("🔍 非公海池客户，检查负责人权限...");
            // Only rows whose level is not a public-sea label reach the service's per-caller
            // check.
            boolean hasPermission = supplycustomerService.hasPermissionToViewWechatCustomer(userInfo, authInfo);

            System.out.println("🔐 微信客户权限检查结果: " + (hasPermission ? "✅ 有权限" : "❌ 无权限"));
            return hasPermission;

        } catch (Exception e) {
            System.err.println("❌ 检查微信客户权限失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 判断是否是公海池客户
     */
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo) {
        // 公海池客户判断标准
        Set<String> publicSeaLevels = Set.of(
                "company-sea-pools",           // 公司公海池
                "organization-sea-pools",   // 组织公海池
                "department-sea-pools",       // 部门公海池
                "公海池"                     // 兼容中文标识
        );

        // The null test comes first because an immutable Set.of set throws NullPointerException on
        // contains(null). Matching is exact: company-sea-pools or 公海池 qualifies, while the same
        // text with extra spaces or other case does not.
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());

        System.out.println("🔍 客户等级检查: " + userInfo.getLevel() + " → 是否公海池: " + isPublicSeaLevel);
        return isPublicSeaLevel;
    }

    /**
     * 从Enterprise数据源转换为统一DTO
     */
    private UnifiedCustomerDTO convertToUnifiedDTOFromEnterprise(EnterpriseInfoDTO enterpriseInfo) {
        // Each string copied from a present part is turned from null into an empty string; only
        // the created and updated times pass through as they are. When the enterprise, contacts or
        // managers part is absent, its fields keep whatever a new UnifiedCustomerDTO holds.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // 基本企业信息
        if (enterpriseInfo.getEnterprise() != null) {
            dto.setId(enterpriseInfo.getEnterprise().getId() != null ? enterpriseInfo.getEnterprise().getId() : "");
            dto.setCompany(enterpriseInfo.getEnterprise().getCompany() != null ? enterpriseInfo.getEnterprise().getCompany() : "");
            dto.setRegion(enterpriseInfo.getEnterprise().getRegion() != null ? enterpriseInfo.getEnterprise().getRegion() : "");
            // A missing level becomes empty, not null, and an empty level is what lets a later
            // Wechat merge fill it in.
            dto.setLevel(enterpriseInfo.getEnterprise().getLevel() != null ? enterpriseInfo.getEnterprise().getLevel() : "");

            // 转换type字段为前端格式
            String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
            // The label is set here already; the later convertTypesForFrontend pass leaves it
            // unchanged.
            dto.setType(frontendType != null ? frontendType : "");

            dto.setDemand(enterpriseInfo.getEnterprise().getDemand() != null ? enterpriseInfo.getEnterprise().getDemand() : "");
            dto.setSpec(enterpriseInfo.getEnterprise().getSpec() != null ? enterpriseInfo.getEnterprise().getSpec() : "");
        }

        // 联系人信息
        if (enterpriseInfo.getContacts() != null) {
            dto.setNickName(enterpriseInfo.getContacts().getNickName() != null ? enterpriseInfo.getContacts().getNickName() : "");
            // This phone number becomes the merge key in both list endpoints; an empty value sends
            // the entry to its ID key instead.
            dto.setPhoneNumber(enterpriseInfo.getContacts().getPhoneNumber() != null ? enterpriseInfo.getContacts().getPhoneNumber() : "");
            dto.setWechat(enterpriseInfo.getContacts().getWechat() != null ? enterpriseInfo.getContacts().getWechat() : "");
            dto.setAccount(enterpriseInfo.getContacts().getAccount() != null ? enterpriseInfo.getContacts().getAccount() : "");
            dto.setAccountNumber(enterpriseInfo.getContacts().getAccountNumber() != null ? enterpriseInfo.getContacts().getAccountNumber() : "");
            dto.setBank(enterpriseInfo.getContacts().getBank() != null ? enterpriseInfo.getContacts().getBank() : "");
            dto.setAddress(enterpriseInfo.getContacts().getAddress() != null ? enterpriseInfo.getContacts().getAddress() : "");
            dto.setCreated_at(enterpriseInfo.getContacts().getCreated_at());
            dto.setUpdated_at(enterpriseInfo.getContacts().getUpdated_at());
        }

        // 负责人信息
        if (enterpriseInfo.getManagers() != null) {
            // These manager fields are for display only; visibility was decided earlier by
            // hasManagerPermission on the same Managers object.
            dto.setManagercompany(enterpriseInfo.getManagers().getManagercompany() != null ? enterpriseInfo.getManagers().getManagercompany() : "");
            dto.setManagerdepartment(enterpriseInfo.getManagers().getManagerdepartment() != null ? enterpriseInfo.getManagers().getManagerdepartment() : "");
            dto.setOrganization(enterpriseInfo.getManagers().getOrganization() != null ? enterpriseInfo.getManagers().getOrganization() : "");
            dto.setRole(enterpriseInfo.getManagers().getRole() != null ? enterpriseInfo.getManagers().getRole() : "");
            dto.setUserName(enterpriseInfo.getManagers().getUserName() != null ? enterpriseInfo.getManagers().getUserName() : "");
            dto.setAssistant(enterpriseInfo.getManagers().getAssistant() != null ? enterpriseInfo.getManagers().getAssistant() : "");
        }

        // 设置数据源标识
        dto.setDataSource("enterprise");

        // The entry is marked enterprise, which a Wechat merge later changes to mixed.
        return dto;
    }

    /**
     * 从Wechat数据源转换为统一DTO（公海池专用版本，使用预加载的负责人Map）
     */
    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo, Map<String, UsersManagements> managerMap) {
        // Builds a standalone entry for a Wechat phone not yet in the merged map. Unlike the
        // enterprise converter, no string field is left unset: nulls become empty strings, a
        // missing level becomes 公海池, and contacts, managers and products each fall back to blank
        // defaults.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // 基本客户信息
        dto.setId(userInfo.getUserId() != null ? userInfo.getUserId() : "");
        dto.setPhoneNumber(userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "");
        dto.setCompany(userInfo.getCompany() != null ? userInfo.getCompany() : "");
        dto.setRegion(userInfo.getRegion() != null ? userInfo.getRegion() : "");
        dto.setDemand(userInfo.getDemand() != null ? userInfo.getDemand() : "");
        dto.setSpec(userInfo.getSpec() != null ? userInfo.getSpec() : "");

        // 转换type字段为前端格式
        String frontendType = convertDatabaseTypeToFrontend(userInfo.getType());
        dto.setType(frontendType != null ? frontendType : "");

        dto.setNickName(userInfo.getNickName() != null ? userInfo.getNickName() : "");
        // A null level becomes 公海池, one of the labels isPublicSeaCustomer treats as public sea.
        dto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池"); // 从level字段读取
        dto.setCreated_at(userInfo.getCreated_at());
        dto.setUpdated_at(userInfo.getUpdated_at());
        // Marked wechat so convertTypesForFrontend's default never applies to it.
        dto.setDataSource("wechat");

        // 联系人信息（做空值处理）
        setContactInfoSafely(dto, userInfo);

        // 从批量查询结果中设置负责人信息
        setManagerInfoFromMap(dto, userInfo.getUserId(), managerMap);

        // 产品信息（供应端逻辑）
        if (userInfo.getProducts() != null && !userInfo.getProducts().isEmpty()) {
            // Only the first product feeds the flat list fields; with products A and B the row
            // shows A while customDetails holds both.
            UserProductCartDTO.ProductInfo selectedProduct = userInfo.getProducts().get(0);

            // 设置兼容字段（第一条数据显示在列表中）
            dto.setProductName(selectedProduct.getProductName() != null ? selectedProduct.getProductName() : "");
            dto.setVariety(selectedProduct.getVariety() != null ? selectedProduct.getVariety() : "");
            dto.setSpecification(selectedProduct.getSpecification() != null ? selectedProduct.getSpecification() : "");
            // intValue() narrows the quantity to an int; a missing quantity becomes 0 and a
            // missing gross weight BigDecimal.ZERO.
            dto.setQuantity(selectedProduct.getQuantity() != null ? selectedProduct.getQuantity().intValue() : 0);
            dto.setGrossWeight(selectedProduct.getGrossWeight() != null ? selectedProduct.getGrossWeight() : BigDecimal.ZERO);
            dto.setYolk(selectedProduct.getYolk() != null ? selectedProduct.getYolk() : "");

            // 设置目标表映射字段
            dto.setTargetProductItemId(selectedProduct.getProductId() != null ? selectedProduct.getProductId() : "");

            // 存储所有产品详情
            dto.setCustomDetails(userInfo.getProducts().toArray());
        } else {
            // 无产品信息时的默认值
            setDefaultProductValues(dto);
        }

        // Returned to the caller, which stores it under the row's phone number.
        return dto;
    }

    /**
     * 从批量查询结果Map中设置负责人信息
     */
    private void setManagerInfoFromMap(UnifiedCustomerDTO dto, String userId, Map<String, UsersManagements> managerMap) {
        try {
            System.out.println("🔍 从批量Map中查询用户负责人信息，用户ID: " + userId);

            // A null userId finds nothing in the HashMap and falls through to the blank defaults,
            // the same as a user the batch query did not return.
            UsersManagements userManager = managerMap.get(userId);
            if (userManager != null) {
                System.out.println("✅ 从批量Map中找到负责人信息，设置到DTO");

                // 设置负责人信息字段
                dto.setManagercompany(userManager.getManagercompany() != null ? userManager.getManagercompany() : "");
                // Each copied manager field turns null into an empty string, matching the defaults
                // used when no row exists.
                dto.setManagerdepartment(userManager.getManagerdepartment() != null ? userManager.getManagerdepartment() : "");
                dto.setOrganization(userManager.getOrganization() != null ? userManager.getOrganization() : "");
                dto.setRole(userManager.getRole() != null ? userManager.getRole() : "");
                dto.setUserName(userManager.getUserName() != null ? userManager.getUserName() : "");
                dto.setAssistant(userManager.getAssistant() != null ? userManager.getAssistant() : "");

                // 调试输出
                System.out.println("📝 负责人信息详情: 公司=" + dto.getManagercompany() +
                        ", 部门=" + dto.getManagerdepartment() +
                        ", 组织=" + dto.getOrganization() +
                        ", 角色=" + dto.getRole() +
                        ", 负责人=" + dto.getUserName() +
                        ", 协助人=" + dto.getAssistant());

            } else {
                System.out.println("⚠️ 未在批量Map中找到负责人信息，用户可能为公海池客户");
                // A missing manager row leaves all six manager fields blank, not null.
                setDefaultManagerValues(dto);
            }
        } catch (Exception e) {
            System.err.println("❌ 从Map设置负责人信息失败: " + e.getMessage());
            // An exception while copying also resets all six fields, so the entry never keeps a
            // mix of copied and missing manager values.
            setDefaultManagerValues(dto);
        }
    }

    /**
     * 设置默认的负责人信息
     */
    private void setDefaultManagerValues(UnifiedCustomerDTO dto) {
        // Shared blank defaults for the no-match and the exception paths.
        dto.setManagercompany("");
        dto.setManagerdepartment("");
        dto.setOrganization("");
        dto.setRole("");
        dto.setUserName("");
        dto.setAssistant("");
    }

    /**
     * 使用Wechat数据更新统一DTO（合并产品信息）
     */
    private void updateUnifiedDTOWithWechatData(UnifiedCustomerDTO existingDto, UserProductCartDTO userInfo) {
        // 更新产品信息（如果现有数据中产品信息为空）
        if ((existingDto.getProductName() == null || existingDto.getProductName().isEmpty())
                && userInfo.getProducts() != null && !userInfo.getProducts().isEmpty()) {

            // Product fields are filled only when the existing entry has no product name and the
            // Wechat row has at least one product; an entry that already shows a product keeps it,
            // and only the first Wechat product reaches the flat fields. Whatever is copied, the
            // entry ends up marked mixed, even when the earlier entry also came from Wechat.
            UserProductCartDTO.ProductInfo product = userInfo.getProducts().get(0);
            existingDto.setProductName(product.getProductName() != null ? product.getProductName() : "");
            existingDto.setVariety(product.getVariety() != null ? product.getVariety() : "");
            existingDto.setSpecification(product.getSpecification() != null ? product.getSpecification() : "");
            existingDto.setQuantity(product.getQuantity() != null ? product.getQuantity().intValue() : 0);
            existingDto.setGrossWeight(product.getGrossWeight() != null ? product.getGrossWeight() : BigDecimal.ZERO);
            existingDto.setYolk(product.getYolk() != null ? product.getYolk() : "");
            // The complete Wechat product list replaces customDetails along with the flat fields.
            existingDto.setCustomDetails(userInfo.getProducts().toArray());
        }

        // 更新level信息（如果现有数据中level为空）
        if (existingDto.getLevel() == null || existingDto.getLevel().isEmpty()) {
            // Level comes from the Wechat row only when the existing one is null or empty; an
            // enterprise entry built with an empty level therefore takes the Wechat level, or 公海池
            // when that is missing too.
            existingDto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池");
        }

        // 更新数据源标识
        existingDto.setDataSource("mixed");
    }

    /**
     * 打印最终统计信息
     */
    private void printFinalStatistics(Map<String, UnifiedCustomerDTO> resultMap, int enterpriseCount, int wechatCount, int updateCount) {
        // Logging only; the merged map is read and never changed.
        System.out.println("====================================================");
        System.out.println("📈 [采购端] 数据源查询统计:");
        System.out.println("🏢 企业数据源: " + enterpriseCount + " 条记录");
        // The Wechat figure adds new and merged rows: 4 new and 2 merged print as 6.
        System.out.println("📱 Wechat数据源: " + (wechatCount + updateCount) + " 条记录 (" + wechatCount + " 新增, " + updateCount + " 更新)");
        System.out.println("📊 合并后总客户数: " + resultMap.size() + " 条记录");
        System.out.println("====================================================");

        // 输出最终数据样例（前5条）
        int sampleCount = 0;
        System.out.println("📋 [采购端] 最终数据样例:");
        // HashMap iteration order is unspecified, so which five entries appear is arbitrary.
        for (Map.Entry<String, UnifiedCustomerDTO> entry : resultMap.entrySet()) {
            // Stops after five entries; a smaller map prints all of them.
            if (sampleCount >= 5) break;

            String key = entry.getKey();
            UnifiedCustomerDTO dto = entry.getValue();
            System.out.println("--- 客户 " + (sampleCount + 1) + " ---");
            System.out.println("   键: " + key);
            System.out.println("   数据源: " + dto.getDataSource());
            System.out.println("   ID: " + dto.getId());
            System.out.println("   公司: " + dto.getCompany());
            System.out.println("   联系人: " + dto.getNickName());
            System.out.println("   手机: " + dto.getPhoneNumber());
            System.out.println("   微信号: " + dto.getWechat());
            System.out.println("   类型: " + dto.getType());
            System.out.println("   等级: " + dto.getLevel());
            System.out.println("   地区: " + dto.getRegion());
            System.out.println("   需求: " + dto.getDemand());
            System.out.println("   规格: " + dto.getSpec());
            System.out.println("   产品名称: " + dto.getProductName());
            System.out.println("   品种: " + dto.getVariety());
            System.out.println("   规格说明: " + dto.getSpecification());
            System.out.println("   数量: " + dto.getQuantity());
            System.out.println("   毛重: " + dto.getGrossWeight());
            System.out.println("   蛋黄: " + dto.getYolk());
            System.out.println("   账户: " + dto.getAccount());
            System.out.println("   账号: " + dto.getAccountNumber());
            System.out.println("   银行: " + dto.getBank());
            System.out.println("   地址: " + dto.getAddress());
            System.out.println("   负责公司: " + dto.getManagercompany());
            System.out.println("   负责部门: " + dto.getManagerdepartment());
            System.out.println("   组织: " + dto.getOrganization());
            System.out.println("   角色: " + dto.getRole());
            System.out.println("   负责人: " + dto.getUserName());
            System.out.println("   协助人: " + dto.getAssistant());
            System.out.println("   创建时间: " + dto.getCreated_at());
            System.out.println("   更新时间: " + dto.getUpdated_at());
            sampleCount++;
            System.out.println();
        }
        System.out.println("====================================================");
    }

    /**
     * 设置默认的产品信息
     */
    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        // Blank product values for Wechat rows without products, keeping the flat fields non-null.
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
    }

    /**
     * 安全地设置联系人信息
     */
    private void setContactInfoSafely(UnifiedCustomerDTO dto, UserProductCartDTO userInfo) {
        // The first non-null contact is used; a list holding only nulls is handled like an empty
        // one.
        if (userInfo.getUsersContacts() != null && !userInfo.getUsersContacts().isEmpty()) {
            // 检查列表是否包含null元素
            List<UserProductCartDTO.UsersContacts> validContacts = userInfo.getUsersContacts().stream()
                    .filter(contact -> contact != null)
                    .collect(Collectors.toList());

            if (!validContacts.isEmpty()) {
                // Later contacts in the list are ignored.
                UserProductCartDTO.UsersContacts contact = validContacts.get(0);
                dto.setWechat(contact.getWechat() != null ? contact.getWechat() : "");
                dto.setAccount(contact.getAccount() != null ? contact.getAccount() : "");
                dto.setAccountNumber(contact.getAccountNumber() != null ? contact.getAccountNumber() : "");
                dto.setBank(contact.getBank() != null ? contact.getBank() : "");
                dto.setAddress(contact.getAddress() != null ? contact.getAddress() : "");
            } else {
                // 列表为空或全为null，设置默认值
                setDefaultContactValues(dto);
            }
        } else {
            // UsersContacts 为 null 或 empty，设置默认值
            setDefaultContactValues(dto);
        }
    }

    /**
     * 设置默认的联系人信息
     */
    private void setDefaultContactValues(UnifiedCustomerDTO dto) {
        // Shared blank contact values for the missing, empty and all-null cases.
        dto.setWechat("");
        dto.setAccount("");
        dto.setAccountNumber("");
        dto.setBank("");
        dto.setAddress("");
    }

    /**
     * 根据ID获取企业信息
     */
    @GetMapping("/{id}")
    public ResponseEntity<Map<String, Object>> getCustomerById(@PathVariable String id) {
        // Literal paths such as /health, /search, /enterprises and /customers take precedence over
        // this {id} pattern in Spring's matching, so those segments never arrive here as an id.
        Map<String, Object> response = new HashMap<>();

        try {
            // Unlike /search, the found record is returned with its stored type value, without
            // label conversion.
            EnterpriseInfoDTO customer = supplyenterpriseService.getEnterpriseInfoById(id);

            if (customer != null) {
                response.put("success", true);
                response.put("data", customer);
                response.put("message", "获取客户信息成功");
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", "未找到对应的客户信息");
                // An unknown ID answers 404, while a service exception answers 500.
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 搜索客户信息
     */
    @GetMapping("/search")
    public ResponseEntity<Map<String, Object>> searchCustomers(@RequestParam(required = false) String keyword) {
        Map<String, Object> response = new HashMap<>();

        try {
            // keyword is optional; a missing one reaches the service as null.
            List<EnterpriseInfoDTO> customers = supplyenterpriseService.searchEnterprises(keyword);

            // 转换type字段为前端格式
            for (EnterpriseInfoDTO customer : customers) {
                // Types are rewritten in place on the returned objects before serialisation.
                if (customer.getEnterprise() != null) {
                    String frontendType = convertDatabaseTypeToFrontend(customer.getEnterprise().getType());
                    customer.getEnterprise().setType(frontendType);
                }
            }

            response.put("success", true);
            response.put("data", customers);
            response.put("message", "搜索客户信息成功");
            // total equals the number of results returned.
            response.put("total", customers.size());

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "搜索客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 获取企业列表
     */
    @GetMapping("/enterprises")
    public ResponseEntity<Map<String, Object>> getAllEnterprises() {
        Map<String, Object> response = new HashMap<>();

        try {
            // Entities are returned directly, not wrapped in EnterpriseInfoDTO.
            List<Enterprise> enterprises = supplyenterpriseService.getAllEnterprises();

            // 转换type字段为前端格式
            for (Enterprise enterprise : enterprises) {
                // Entities are rewritten in place with display labels; a null or unknown type
                // keeps its value.
                String frontendType = convertDatabaseTypeToFrontend(enterprise.getType());
                enterprise.setType(frontendType);
            }

            response.put("success", true);
            response.put("data", enterprises);
            response.put("message", "获取企业信息成功");
            response.put("total", enterprises.size());

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取企业信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 获取企业的联系人信息
     */
    @GetMapping("/{id}/contacts")
    public ResponseEntity<Map<String, Object>> getContactsByEnterpriseId(@PathVariable String id) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Contacts are returned without conversion or filtering; total is the list length.
            List<Contacts> contacts = supplyenterpriseService.getContactsByEnterpriseId(id);

            response.put("success", true);
            response.put("data", contacts);
            response.put("message", "获取联系人信息成功");
            response.put("total", contacts.size());

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取联系人信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 获取企业的负责人信息
     */
    @GetMapping("/{id}/managers")
    public ResponseEntity<Map<String, Object>> getManagersByEnterpriseId(@PathVariable String id) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Managers are returned as the service gives them; total is the list length.
            List<Managers> managers = supplyenterpriseService.getManagersByEnterpriseId(id);

            response.put("success", true);
            response.put("data", managers);
            response.put("message", "获取负责人信息成功");
            response.put("total", managers.size());

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取负责人信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 健康检查接口
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> healthCheck() {
        Map<String, Object> response = new HashMap<>();
        // Needs no authentication and calls no service, so it reports only that the controller
        // answers.
        response.put("success", true);
        response.put("message", "客户信息服务运行正常");
        // Server time in milliseconds since the epoch.
        response.put("timestamp", System.currentTimeMillis());

        return ResponseEntity.ok(response);
    }

    /**
     * 获取所有客户信息（全量查询）- 供应端专用，需要登录认证信息，无负责人过滤
     * 查询 Enterprise + Wechat 两个数据源，使用手机号字段进行合并
     */
    @ResponseBody
    @GetMapping("/all-customers")
    public ResponseEntity<Map<String, Object>> getAllCustomersWithoutFilter(HttpServletRequest request) {
        // Same merge as getAllCustomers with both permission filters removed: every enterprise row
        // and every Wechat row from getAllCustomersWithoutFilter goes into the map. Login is still
        // required, and the caller's department must still pass the purchasing-side check.
        System.out.println("====================================================");
        System.out.println("🔄 开始获取所有客户信息 - 双数据源查询（无负责人过滤）");
        System.out.println("====================================================");
        Map<String, Object> response = new HashMap<>();

        try {
            // 获取用户认证信息 - 采购端接口（只校验登录，不做负责人过滤）
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, true);
            // authInfo serves only as a gate here; none of its fields reach the queries.
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            // 使用Map存储合并后的数据，手机号作为键
            Map<String, UnifiedCustomerDTO> resultMap = new HashMap<>();

            // ===== 第一阶段：获取Enterprise数据源（无过滤）=====
            System.out.println("🏢 开始获取企业数据...");
            // No hasManagerPermission filtering here, so enterprises with any manager are
            // included.
            List<EnterpriseInfoDTO> enterpriseData = supplyenterpriseService.getAllEnterpriseInfo();
            System.out.println("✅ 企业数据查询完成");
            System.out.println("📊 企业数据条数: " + enterpriseData.size());

            int enterpriseCount = 0;
            if (enterpriseData != null) {
                for (EnterpriseInfoDTO enterpriseInfo : enterpriseData) {
                    try {
                        UnifiedCustomerDTO dto = convertToUnifiedDTOFromEnterprise(enterpriseInfo);
                        // 使用手机号作为合并主键，如果没有手机号则使用ID作为fallback
                        String key = (dto.getPhoneNumber() != null && !dto.getPhoneNumber().isEmpty()) ? dto.getPhoneNumber() : dto.getId();
                        // Same key rule as the filtered endpoint: phone number first, enterprise
                        // ID as the fallback, rows with neither skipped.
                        if (StringUtils.hasText(key)) {
                            resultMap.put(key, dto);
                            enterpriseCount++;

                            // 显示前3条数据样例
                            if (enterpriseCount <= 3) {
                                System.out.println("📝 企业客户样例 " + enterpriseCount + ": 公司=" + dto.getCompany() + ", 联系人=" + dto.getNickName() + ", 手机=" + dto.getPhoneNumber() + ", 类型=" + dto.getType());
                            }
                        } else {
                            System.out.println("⚠️ 跳过无有效标识的企业数据");
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理企业数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                System.out.println("✅ 企业数据源成功处理: " + enterpriseCount + " 条记录");
            }

            // ===== 第二阶段：获取Wechat数据源（无过滤）=====
            System.out.println("📱 开始获取wechat数据...");
            // This fetch takes no caller information.
            List<UserProductCartDTO> userData = supplypoolCustomerService.getAllCustomersWithoutFilter();

            // 获取所有客户的根id用于批量查询负责人信息
            List<String> allUserIds = new ArrayList<>();
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    if (userInfo.getUserId() != null && !userInfo.getUserId().isEmpty()) {
                        allUserIds.add(userInfo.getUserId());
                    }
                }
            }

            // 批量查询负责人信息并构建Map
            Map<String, UsersManagements> managerMap = new HashMap<>();
            // Manager rows are still loaded so new Wechat entries carry their responsible-manager
            // fields.
            if (!allUserIds.isEmpty()) {
                try {
                    List<UsersManagements> allManagers = supplyUsersManagementsMapper.findByUserIds(allUserIds);
                    for (UsersManagements manager : allManagers) {
                        if (manager.getUserId() != null) {
                            managerMap.put(manager.getUserId(), manager);
                        }
                    }
                    System.out.println("✅ 批量查询负责人信息完成，共获取 " + allManagers.size() + " 条记录");
                } catch (Exception e) {
                    System.err.println("❌ 批量查询负责人信息失败: " + e.getMessage());
                }
            }

            System.out.println("✅ Wechat数据查询完成");
            System.out.println("📊 Wechat数据条数: " + userData.size());

            int wechatCount = 0;
            int updateCount = 0;

            // Every row with a phone number is merged or added; this endpoint never calls
            // hasPermissionToViewWechatCustomer.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    try {
                        String key = userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "";
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无手机号的用户数据");
                            continue;
                        }

                        // 检查是否已存在相同手机号的数据
                        if (resultMap.containsKey(key)) {
                            // 更新现有记录，合并数据（主要是产品信息和level）
                            UnifiedCustomerDTO existingDto = resultMap.get(key);
                            // Merging follows the same rules as in getAllCustomers: empty product
                            // and level fields are filled and the entry is marked mixed.
                            updateUnifiedDTOWithWechatData(existingDto, userInfo);
                            updateCount++;
                        } else {
                            // 新增wechat数据
                            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo, managerMap);
                            // New phones become standalone wechat entries, as in the filtered
                            // endpoint.
                            resultMap.put(key, dto);
                            wechatCount++;
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理用户数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                System.out.println("✅ Wechat数据源成功处理: " + wechatCount + " 条新记录, " + updateCount + " 条更新记录");
            }

            // ===== 数据统计和日志输出 =====
            printFinalStatistics(resultMap, enterpriseCount, wechatCount, updateCount);

            response.put("success", true);
            // Keyed by phone number or enterprise ID, the same response shape as /customers.
            response.put("data", resultMap);
            response.put("message", "获取客户信息成功");
            response.put("total", resultMap.size());
            response.put("enterpriseCount", enterpriseCount);
            response.put("wechatCount", wechatCount);
            response.put("updateCount", updateCount);

            // The same type pass as in /customers, leaving already converted labels unchanged.
            return ResponseEntity.ok(convertTypesForFrontend(response));

        } catch (Exception e) {
            System.err.println("❌ 获取客户信息失败: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }
}
