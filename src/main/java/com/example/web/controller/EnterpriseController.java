/*
 * Serves customer records under /pool by validating input, checking the caller's login, and
 * merging two sources of customer data into one response. The /customers and /all-customers
 * endpoints follow the same steps. First they resolve a sales-side ManagerAuthInfo from the
 * Authorization header through LoginService. Then they load enterprise records from
 * EnterpriseService and WeChat user records from PoolCustomerService, convert each record to a
 * UnifiedCustomerDTO, and merge them into a HashMap keyed by phone number. Finally they rewrite
 * the stored type codes into display labels. Type strings move between the display labels and the
 * codes seller, buyer and both in both directions. The other endpoints check phone numbers for
 * duplicates, add buyer or both customers, and pass simple enterprise, contact and manager lookups
 * through to EnterpriseService.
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
import com.example.web.mapper.UsersManagementsMapper;
import com.example.web.service.CustomerService;
import com.example.web.service.EnterpriseService;
import com.example.web.service.LoginService;
import com.example.web.service.PoolCustomerService;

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
 * 客户信息控制器类
 * 提供客户信息的查询和新增功能，支持电话号码重复检测
 * 负责人权限校验，确保用户只能看到自己权限范围内的客户数据
 * 双数据源查询（微信数据 + 企业数据）
 * 类型映射：供应端->seller, 客户端->buyer, BOTH->both
 */
@RestController
@RequestMapping("/pool")
@CrossOrigin(origins = "*")
public class EnterpriseController {

    /**
     * Enterprise-side service used for the merged listing, phone duplicate checks, inserts, search
     * and the per-enterprise lookups.
     */
    @Autowired
    private EnterpriseService enterpriseService;


/**
 * Supplies the WeChat-side customer records. /customers passes the caller's auth info to it, and
 * /all-customers uses its unfiltered variant.
 */
@Autowired
private PoolCustomerService poolCustomerService;

/**
 * Decides whether a WeChat customer outside the public pool levels is visible to the caller.
 */
@Autowired
private CustomerService customerService;

/**
 * Batch-loads UsersManagements rows for many user ids in one call, so the listing endpoints need
 * one lookup rather than one per WeChat user.
 */
@Autowired
private UsersManagementsMapper usersManagementsMapper;

    /**
     * Resolves the raw Authorization header into the attribute map recorded at login. Every field
     * of ManagerAuthInfo comes from that map.
     */
    @Autowired
    private LoginService loginService;

    /**
     * 将前端传来的业务类型转换为数据库存储的英文格式
     * @param frontendType 前端业务类型（供应端、客户端、BOTH）
     * @return 数据库存储格式（seller、buyer、both）
     */
    private String convertFrontendTypeToDatabase(String frontendType) {
        // A null type stays null, so addCustomer later rejects it because null is neither buyer
        // nor both.
        if (frontendType == null) return null;

        // Only the three exact display strings are mapped. For example, the buyer label becomes
        // buyer and BOTH becomes both, matching case exactly.
        switch (frontendType) {
            case "供应端":
                return "seller";
            case "客户端":
                return "buyer";
            case "BOTH":
                return "both";
            default:
                // Any unrecognised value also passes through unchanged. For example, xyz stays
                // xyz, and addCustomer then rejects it.
                return frontendType; // 如果已经是英文格式，直接返回
        }
    }

    /**
     * 将数据库存储的英文类型转换为前端显示的中文格式
     * @param databaseType 数据库存储格式（seller、buyer、both）
     * @return 前端显示格式（供应端、客户端、BOTH）
     */
    private String convertDatabaseTypeToFrontend(String databaseType) {
        // A null code stays null. Callers that need a non-null value replace it with an empty
        // string themselves.
        if (databaseType == null) return null;

        // This is the inverse of convertFrontendTypeToDatabase. Applying it twice is harmless:
        // seller becomes the supply-side label, and a second pass leaves that label alone through
        // the default branch. This matters because the DTO conversions below already convert once
        // before convertTypesForFrontend runs.
        switch (databaseType) {
            case "seller":
                return "供应端";
            case "buyer":
                return "客户端";
            case "both":
                return "BOTH";
            default:
                return databaseType; // 如果已经是中文格式，直接返回
        }
    }

    /**
     * 在API响应之前转换所有数据的类型字段
     * @param response API响应对象
     * @return 转换后的响应对象
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> convertTypesForFrontend(Map<String, Object> response) {
        // Mutates the objects held under data in place. A response without a data key is returned
        // untouched.
        if (response.containsKey("data")) {
            Object data = response.get("data");

            // In the Map branch every value must be a UnifiedCustomerDTO. The unchecked cast is
            // only tested when the loop reads each value.
            if (data instanceof Map) {
                // 处理Map类型的数据（主要用于/customers接口）
                Map<String, UnifiedCustomerDTO> dataMap = (Map<String, UnifiedCustomerDTO>) data;
                // For merged listings the types were already converted while the DTOs were built,
                // so this pass leaves those labels as they are.
                for (UnifiedCustomerDTO dto : dataMap.values()) {
                    String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                    dto.setType(frontendType);

                    // 确保数据源标识正确
                    if (dto.getDataSource() == null) dto.setDataSource("wechat");
                }
            } else if (data instanceof List) {
                // 处理List类型的数据
                List<?> dataList = (List<?>) data;
                // In a mixed list, only UnifiedCustomerDTO and EnterpriseInfoDTO items are
                // rewritten. Any other item type is skipped.
                for (Object item : dataList) {
                    if (item instanceof UnifiedCustomerDTO) {
                        UnifiedCustomerDTO dto = (UnifiedCustomerDTO) item;
                        String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                        dto.setType(frontendType);
                        if (dto.getDataSource() == null) dto.setDataSource("wechat"); // 确保数据源
                    } else if (item instanceof EnterpriseInfoDTO) {
                        EnterpriseInfoDTO enterpriseInfo = (EnterpriseInfoDTO) item;
                        // An EnterpriseInfoDTO with no Enterprise part has no type to convert and
                        // is left as is.
                        if (enterpriseInfo.getEnterprise() != null) {
                            String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
                            enterpriseInfo.getEnterprise().setType(frontendType);
                        }
                    }
                }
            } else if (data instanceof UnifiedCustomerDTO) {
                // 处理单个UnifiedCustomerDTO
                UnifiedCustomerDTO dto = (UnifiedCustomerDTO) data;
                // A single DTO gets the same treatment as list items, including the wechat default
                // for a missing data source.
                String frontendType = convertDatabaseTypeToFrontend(dto.getType());
                dto.setType(frontendType);
                if (dto.getDataSource() == null) dto.setDataSource("wechat");
            } else if (data instanceof EnterpriseInfoDTO) {
                // 处理单个EnterpriseInfoDTO
                EnterpriseInfoDTO enterpriseInfo = (EnterpriseInfoDTO) data;
                // The single-enterprise case mirrors the list case: only the nested Enterprise
                // type changes.
                if (enterpriseInfo.getEnterprise() != null) {
                    String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
                    enterpriseInfo.getEnterprise().setType(frontendType);
                }
            }
        }
        // The same map instance is returned, now holding the mutated DTOs.
        return response;
    }

    /**
     * 检查电话号码是否重复（双数据源）
     * @param phoneNumber 电话号码
     * @return 检查结果
     */
    @GetMapping("/customers/check-phone")
    public ResponseEntity<Map<String, Object>> checkPhoneNumber(@RequestParam String phoneNumber) {
        // Runs the same duplicate lookup that addCustomer uses, but only after a format check.
        System.out.println("电话号码重复检查接口（双数据源）:------------" + phoneNumber);
        // Every exit puts success and message in the body. Both validation failures also set
        // isDuplicate to false, so clients read the same keys on a 400 as on a 200.
        Map<String, Object> response = new HashMap<>();
        
        // 参数验证
        if (!StringUtils.hasText(phoneNumber)) {
            // StringUtils.hasText rejects null, empty and whitespace-only input alike.
            response.put("success", false);
            response.put("message", "电话号码不能为空");
            response.put("isDuplicate", false);
            return ResponseEntity.badRequest().body(response);
        }
        
        // 检查电话号码格式（简单的手机号格式验证）
        if (!phoneNumber.matches("^1[3-9]\\d{9}$")) {
            // The whole string must match: a 1, then a digit from 3 to 9, then nine more digits,
            // 11 in total. For example, 13812345678 passes, 12812345678 fails on its second digit,
            // and a +86 prefix or spaces fail.
            response.put("success", false);
            response.put("message", "请输入有效的11位手机号码");
            response.put("isDuplicate", false);
            return ResponseEntity.badRequest().body(response);
        }
        
        // Both outcomes return 200 with success true. Only isDuplicate and the message tell them
        // apart.
        boolean isDuplicate = enterpriseService.isPhoneNumberDuplicate(phoneNumber);
        
        response.put("success", true);
        response.put("isDuplicate", isDuplicate);
        response.put("message", isDuplicate ? "电话号码已存在" : "电话号码可用");
        
        return ResponseEntity.ok(response);
    }

    /**
     * 新增客户信息
     * @param dto 客户信息DTO（前端传来的中文格式）
     * @param result 验证结果
     * @return 操作结果
     */
    @PostMapping("/inputcustomers")
    public ResponseEntity<Map<String, Object>> addCustomer(@Valid UnifiedCustomerDTO dto,BindingResult result) {
        // The DTO is bound without @RequestBody, so Spring fills it from request parameters or
        // form fields, and @Valid results land in the BindingResult that follows it.
        System.out.println("新增客户信息:------------");

        System.out.println("原始类型: " + dto.getType());
        System.out.println(dto.getPhoneNumber() + "----" + dto.getCreated_at() + "----" + dto.getNickName() + "----" + dto.getUserName());
        Map<String, Object> response = new HashMap<>();
        
        // 检查参数验证结果
        if (result.hasErrors()) {
            response.put("success", false);
            // Only the first field error's default message is reported, even when several fields
            // fail.
            response.put("message", "参数错误：" + result.getFieldError().getDefaultMessage());
            return ResponseEntity.badRequest().body(response);
        }

        // 在数据转换前进行类型转换
        String databaseType = convertFrontendTypeToDatabase(dto.getType());
        // The conversion must happen before the permission check, because that check compares
        // against database codes. For example, the buyer label becomes buyer and passes, the
        // supply-side label becomes seller and is rejected, and BOTH becomes both and passes.
        dto.setType(databaseType);
        System.out.println("转换后类型: " + dto.getType());

        // 销售端权限校验：只能新增客户端类型和BOTH类型客户
        System.out.println("权限校验 - 当前类型: " + dto.getType() + ", 是否buyer: " + "buyer".equals(dto.getType()) + ", 是否both: " + "both".equals(dto.getType()));
        // Only buyer and both may be created through this sales-side endpoint. Null or unknown
        // types fail here too.
        if (!"buyer".equals(dto.getType()) && !"both".equals(dto.getType())) {
            response.put("success", false);
            response.put("message", "销售端权限只能新增客户端类型客户和BOTH类型客户");
            return ResponseEntity.badRequest().body(response);
        }

        // 检查电话号码是否重复
        if (enterpriseService.isPhoneNumberDuplicate(dto.getPhoneNumber())) {
            response.put("success", false);
            response.put("message", "电话号码已存在，添加失败");
            response.put("isDuplicate", true);
            return ResponseEntity.badRequest().body(response);
        }

        try {
            // A false result and a thrown exception both produce 500. Only the exception case
            // includes its message in the body.
            boolean success = enterpriseService.addCustomer(dto);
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
     * 获取所有客户信息（双数据源合并显示）
     * 权限控制：根据用户角色和认证信息过滤数据
     * 数据去重：以电话号码为key进行去重
     * 查询策略：企业数据 + Wechat数据 合并，以电话号码为key去重
     * @return 客户信息列表
     */
    @ResponseBody
    @GetMapping("/customers")
    public ResponseEntity<Map<String, Object>> getAllCustomers(HttpServletRequest request) {
        System.out.println("====================================================");
        System.out.println("🔄 开始获取所有客户信息 - 双数据源查询 + 负责人过滤");
        System.out.println("====================================================");

        // The finished body holds success, data, message, total, enterpriseCount, wechatCount and
        // updateCount. Errors carry only success and message.
        Map<String, Object> response = new HashMap<>();

        try {
            // 获取用户认证信息 - 销售端接口
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            // A null here covers a missing or unknown token and a login record that fails any of
            // the field checks. All of these produce 401.
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            System.out.println("✅ 获取到用户认证信息: " + authInfo.getUserName());
            System.out.println("🔐 负责人过滤条件: 公司=" + authInfo.getManagercompany() + ", 部门=" + authInfo.getManagerdepartment());

            // Keys are phone numbers, with enterprise records falling back to their id. A later
            // record with the same key replaces or merges into the earlier one. Because this is a
            // HashMap, entry order in the response does not follow insertion order.
            Map<String, UnifiedCustomerDTO> resultMap = new HashMap<>();

            // 第一步：获取企业数据（已有负责人，直接过滤）
            System.out.println("🏢 开始获取企业数据...");
            // Enterprise records load first, so WeChat records sharing a phone number merge into
            // them rather than the reverse.
            List<EnterpriseInfoDTO> enterpriseData = enterpriseService.getAllEnterpriseInfo();
            
            // An enterprise with no Managers record stays visible. Otherwise its manager must
            // match the caller field by field, as isManagerMatch decides.
            List<EnterpriseInfoDTO> filteredEnterpriseData = enterpriseData.stream()
                .filter(enterpriseInfo ->  hasManagerPermission(enterpriseInfo, authInfo))
                    .collect(Collectors.toList());
            
            System.out.println("✅ 企业数据查询完成");
            System.out.println("📊 企业数据条数: " + enterpriseData.size() + " → 过滤后: " + filteredEnterpriseData.size());

            int enterpriseCount = 0;
            if (filteredEnterpriseData != null) {
                for (EnterpriseInfoDTO enterpriseInfo : filteredEnterpriseData) {
                    try {
                        UnifiedCustomerDTO dto = convertToUnifiedDTOFromEnterprise(enterpriseInfo);
                        // convertToUnifiedDTOFromEnterprise turns a null phone into an empty
                        // string, so the isEmpty test is what triggers the fallback to the
                        // enterprise id.
                        String key = dto.getPhoneNumber() != null && !dto.getPhoneNumber().isEmpty() ?
                                   dto.getPhoneNumber() : dto.getId();

                        // 避免将null作为key
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无有效标识的企业数据");
                            continue;
                        }

                        // Two enterprise records with the same phone collapse into one entry, and
                        // the later record wins.
                        resultMap.put(key, dto);

                        // The pre-increment counts every stored record but logs a sample only for
                        // the first three.
                        if (++enterpriseCount <= 3) {
                            System.out.println("📝 企业客户样例 " + enterpriseCount + ": 公司=" + dto.getCompany() +
                                             ", 联系人=" + dto.getNickName() + ", 手机=" + dto.getPhoneNumber() +
                                             ", 类型=" + dto.getType());
                        }
                    } catch (Exception e) {
                        // A conversion failure skips that one record and the loop continues with
                        // the rest.
                        System.err.println("❌ 处理企业数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                System.out.println("✅ 企业数据源成功处理: " + enterpriseCount + " 条记录");
            }

            // 第二步：获取Wechat数据（批量查询负责人信息）
            System.out.println("📱 开始获取wechat数据...");
            long wechatStartTime = System.currentTimeMillis();
            // The caller's auth info is handed to the service, which decides what this raw list
            // contains before the per-record checks below.
            List<UserProductCartDTO> userData = poolCustomerService.getAllCustomers(authInfo);

            // 批量获取所有用户的负责人信息，避免逐条查询
            List<String> allUserIds = new ArrayList<>();
            // Null or empty user ids are left out of the batch query. Records without one then
            // find no manager in managerMap.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    if (userInfo.getUserId() != null && !userInfo.getUserId().isEmpty()) {
                        allUserIds.add(userInfo.getUserId());
                    }
                }
            }

            // 批量查询所有用户的负责人信息
            Map<String, UsersManagements> managerMap = new HashMap<>();
            // The batch query is skipped when there are no ids, leaving managerMap empty.
            if (!allUserIds.isEmpty()) {
                try {
                    // One query covers every id. If several rows share a userId, the last one put
                    // into managerMap wins.
                    List<UsersManagements> allManagers = usersManagementsMapper.findByUserIds(allUserIds);
                    for (UsersManagements manager : allManagers) {
                        if (manager.getUserId() != null) {
                            managerMap.put(manager.getUserId(), manager);
                        }
                    }
                    System.out.println("✅ 批量查询负责人信息完成，共获取 " + allManagers.size() + " 条记录");
                } catch (Exception e) {
                    // A failed batch query is only logged. managerMap keeps whatever was added
                    // before the failure, and records without an entry get blank manager fields
                    // through setDefaultManagerValues.
                    System.err.println("❌ 批量查询负责人信息失败: " + e.getMessage());
                }
            }

            // 对Wechat数据应用负责人权限过滤
            // 根据用户等级和负责人信息决定是否可见
            List<UserProductCartDTO> filteredUserData = new ArrayList<>();
            // Each WeChat record is kept only if hasPermissionToViewWechatCustomer returns true.
            // An exception while checking also leaves the record out.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    try {
                        // 检查公海池权限和负责人权限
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
            // The timing covers fetching, the batch manager query and the permission filtering
            // together.
            System.out.println("📊 Wechat数据条数: " + userData.size() + " → 过滤后: " + filteredUserData.size());
            System.out.println("⏱️ Wechat查询耗时: " + (wechatEndTime - wechatStartTime) + "ms");

            int wechatCount = 0;
            int updateCount = 0;

            if (filteredUserData != null) {
                for (UserProductCartDTO userInfo : filteredUserData) {
                    try {
                        // WeChat records are keyed by phone only, with no id fallback. A record
                        // without a phone number is dropped even when it passed the permission
                        // check.
                        String key = userInfo.getPhoneNumber() != null ?
                                   userInfo.getPhoneNumber() : "";

                        // 避免将null作为key，确保key不为空
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无手机号的用户数据");
                            continue;
                        }

                        // An existing key can hold an enterprise record or an earlier WeChat
                        // record with the same phone. Either way, the merge copies only cart and
                        // level data, and managerMap is not consulted.
                        if (resultMap.containsKey(key)) {
                            // 如果key已存在，合并Wechat数据到现有记录
                            UnifiedCustomerDTO existingDto = resultMap.get(key);
                            // For example, with five enterprise records on distinct phones and
                            // four WeChat records of which two share those phones, the result has
                            // updateCount 2, wechatCount 2 and total 7.
                            updateUnifiedDTOWithWechatData(existingDto, userInfo);
                            updateCount++;
                        } else {
                            // 如果key不存在，创建新记录
                            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo, managerMap);
                            resultMap.put(key, dto);
                            wechatCount++;
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理用户数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                System.out.println("✅ Wechat数据源成功处理: " + wechatCount + " 条新记录, " +
                                 updateCount + " 条更新记录");
            }

            // 最终统计
            printFinalStatistics(resultMap, enterpriseCount, wechatCount, updateCount);

            // 返回结果
            response.put("success", true);
            // The data value is the map itself, so clients receive an object keyed by phone number
            // or enterprise id rather than an array.
            response.put("data", resultMap);
            response.put("message", "获取客户信息成功");
            // total counts distinct keys after merging. enterpriseCount counts every stored
            // enterprise record, including ones later replaced by a record with the same key.
            response.put("total", resultMap.size());
            response.put("enterpriseCount", enterpriseCount);
            response.put("wechatCount", wechatCount);
            response.put("updateCount", updateCount);
            
            // The final pass mostly leaves labels unchanged, because conversion already happened.
            // It also fills in wechat for any DTO that still lacks a data source.
            return ResponseEntity.ok(convertTypesForFrontend(response));
            
        } catch (Exception e) {
            // Exceptions that escape the per-record handlers end here and produce 500 with the
            // exception message.
            System.err.println("❌ 获取客户信息失败: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 从请求的登录token获取ManagerAuthInfo信息（含部门校验）
     * 特点：
     * 1. 按请求头 Authorization 中的token取登录时记录的认证信息
     * 2. 严格要求必须有用户名、部门、公司
     * 3. 部门必须包含特定关键词：销售端（客户端）要求包含"销售"，采购端（供应端）要求包含"采购"
     */
    private ManagerAuthInfo getManagerAuthInfoFromRequest(HttpServletRequest request, boolean isSupplySide) {
        // The supply-side branch exists for callers passing true. Both endpoints here pass false.
        System.out.println("🔍 严格检查认证信息，期望端类型: " + (isSupplySide ? "采购端" : "销售端"));

        // 认证信息取自登录时记录的信息（请求头 Authorization: Bearer token），不采信请求参数
        Map<String, Object> loginAuthInfo = loginService.getAuthInfo(request.getHeader("Authorization"));
        // The header string is passed to LoginService unchanged. A null map means the token is
        // missing or unknown, and the method returns null before any field is read.
        if (loginAuthInfo == null) {
            System.out.println("❌ 未登录或token无效");
            return null;
        }
        // Every value is cast to String. A missing entry becomes null and is handled by the checks
        // or defaults below.
        String managerId = (String) loginAuthInfo.get("managerId");
        String managercompany = (String) loginAuthInfo.get("company");
        String managerdepartment = (String) loginAuthInfo.get("department");
        String organization = (String) loginAuthInfo.get("organization");
        String role = (String) loginAuthInfo.get("role");
        String userName = (String) loginAuthInfo.get("userName");
        String assistant = (String) loginAuthInfo.get("assistant");

        // 严格验证核心字段：用户名必须存在
        if (userName == null || userName.trim().isEmpty()) {
            // A username made only of spaces counts as empty and is rejected.
            System.out.println("❌ 用户名为空，无法获取认证信息");
            return null;
        }

        // 核心验证：部门必须存在
        if (managerdepartment == null) {
            // Only null is rejected here. An empty department still fails the keyword test below,
            // because it contains neither keyword.
            System.out.println("❌ 部门信息为空");
            return null;
        }

        // 根据端类型校验部门关键词
        if (isSupplySide) {
            // 采购端（供应端）：部门必须包含"采购"且不包含"销售"
            if (!managerdepartment.contains("采购") || managerdepartment.contains("销售")) {
                // The department must contain the procurement keyword and must not contain the
                // sales keyword. A department naming both fails on either side.
                System.out.println("❌ 采购端认证失败: 部门 '" + managerdepartment + "' 不符合采购端要求");
                return null;
            }
            System.out.println("✅ 采购端认证通过");
        } else {
            // 销售端（客户端）：部门必须包含"销售"且不包含"采购"
            if (!managerdepartment.contains("销售") || managerdepartment.contains("采购")) {
                // For example, a department such as East Sales with the sales keyword passes,
                // while one containing both the sales and procurement keywords is rejected.
                System.out.println("❌ 销售端认证失败: 部门 '" + managerdepartment + "' 不符合销售端要求");
                return null;
            }
            System.out.println("✅ 销售端认证通过");
        }

        // 验证公司（核心字段）
        if (managercompany == null || managercompany.trim().isEmpty()) {
            // The company check runs last, so an empty company is logged only after the department
            // test has passed.
            System.out.println("❌ 公司信息为空");
            return null;
        }

        // 创建认证信息对象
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

        // The returned object has no null fields: missing id, organization, role or assistant
        // values become empty strings. isManagerMatch relies on this, because an empty
        // organization or role imposes no constraint there.
        return authInfo;
    }

    /**
     * 检查用户是否有权限查看企业客户信息
     * @param enterpriseInfo 企业信息DTO
     * @param authInfo 用户认证信息
     * @return 是否有权限
     */
    private boolean hasManagerPermission(EnterpriseInfoDTO enterpriseInfo, ManagerAuthInfo authInfo) {
        // 如果企业没有负责人信息，默认允许查看
        if (enterpriseInfo.getManagers() == null) {
            // An enterprise without a Managers record is visible to every caller who passed
            // authentication.
            System.out.println("✅ 企业客户无负责人信息，允许查看");
            return true;
        }

        // 检查负责人权限
        return isManagerMatch(enterpriseInfo.getManagers(), authInfo);
    }

    /**
     * 检查负责人信息是否匹配
     * @param manager 负责人信息
     * @param authInfo 用户认证信息
     * @return 是否匹配
     */
    private boolean isManagerMatch(Managers manager, ManagerAuthInfo authInfo) {
        // All five conditions must hold. Organization and role are compared only when the caller
        // has them, while company, department and username are always set by
        // getManagerAuthInfoFromRequest and so always compared. The comparisons are exact equals
        // with no trimming or case folding. For example, an empty caller organization ignores the
        // manager's organization X, but a differing username fails.
        boolean match = (authInfo.getManagercompany() == null || authInfo.getManagercompany().equals(manager.getManagercompany())) &&
                       (authInfo.getManagerdepartment() == null || authInfo.getManagerdepartment().equals(manager.getManagerdepartment())) &&
                       (!StringUtils.hasText(authInfo.getOrganization()) || authInfo.getOrganization().equals(manager.getOrganization())) &&
                       (!StringUtils.hasText(authInfo.getRole()) || authInfo.getRole().equals(manager.getRole())) &&
                       (authInfo.getUserName() == null || authInfo.getUserName().equals(manager.getUserName()));

        System.out.println("🔐 企业负责人权限检查: " + (match ? "✅ 匹配" : "❌ 不匹配"));
        return match;
    }

    /**
     * 检查用户是否有权限查看微信客户信息
     * @param userInfo 用户信息DTO
     * @param authInfo 用户认证信息
     * @return 是否有权限
     */
    private boolean hasPermissionToViewWechatCustomer(UserProductCartDTO userInfo, ManagerAuthInfo authInfo) {
        // Any exception inside the check, including one from CustomerService, yields false, so the
        // record is hidden rather than failing the whole request.
        try {
            System.out.println("🔐 开始检查微信客户权限，用户ID: " + userInfo.getUserId());

            // 检查公海池权限 - 如果是公海池客户，所有人都可以查看
            if (isPublicSeaCustomer(userInfo)) {
                System.out.println("✅ 公海池客户，无需负责人权限验证");
                return true;
            }

            // 检查负责人权限
            System.out.println("🔍 非公海池客户，检查负责人权限...");
            // The service decides visibility for customers that have a non-pool level or no level.
            boolean hasPermission = customerService.hasPermissionToViewWechatCustomer(userInfo, authInfo);
            System.out.println("🔐 微信客户权限检查结果: " + (hasPermission ? "✅ 有权限" : "❌ 无权限"));
            return hasPermission;

        } catch (Exception e) {
            System.err.println("❌ 检查微信客户权限失败: " + e.getMessage());
            // 权限检查失败时默认不允许查看
            return false;
        }
    }

    /**
     * 判断是否为公海池客户
     * @param userInfo 用户信息DTO
     * @return 是否为公海池客户
     */
    private boolean isPublicSeaCustomer(UserProductCartDTO userInfo) {
        // 根据客户等级判断 - 公海池相关的等级
        Set<String> publicSeaLevels = Set.of(
            "company-sea-pools",
            "organization-sea-pools",
            "department-sea-pools",
            "公海池"
        );

        // The null check must come first, because a Set.of set throws NullPointerException from
        // contains(null). Matching is exact, so a level with different case or extra spaces is not
        // treated as a pool level.
        boolean isPublicSeaLevel = userInfo.getLevel() != null && publicSeaLevels.contains(userInfo.getLevel());
        System.out.println("🔍 客户等级检查: " + userInfo.getLevel() +
                         " → 是否公海池: " + isPublicSeaLevel);

        return isPublicSeaLevel;
    }

    /**
     * 将EnterpriseInfoDTO转换为UnifiedCustomerDTO
     * @param enterpriseInfo 企业信息DTO
     * @return 统一客户信息DTO
     */
    private UnifiedCustomerDTO convertToUnifiedDTOFromEnterprise(EnterpriseInfoDTO enterpriseInfo) {
        // Each string field copied from a present part becomes an empty string when null. When a
        // whole part (Enterprise, Contacts or Managers) is null, its fields are not set here at
        // all.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // 设置企业信息
        if (enterpriseInfo.getEnterprise() != null) {
            // With no Enterprise part, the id is never set. If the phone is also empty, the
            // caller's key check then skips the record.
            dto.setId(enterpriseInfo.getEnterprise().getId() != null ? enterpriseInfo.getEnterprise().getId() : "");
            dto.setCompany(enterpriseInfo.getEnterprise().getCompany() != null ? enterpriseInfo.getEnterprise().getCompany() : "");
            dto.setRegion(enterpriseInfo.getEnterprise().getRegion() != null ? enterpriseInfo.getEnterprise().getRegion() : "");
            dto.setLevel(enterpriseInfo.getEnterprise().getLevel() != null ? enterpriseInfo.getEnterprise().getLevel() : "");
            // 转换类型为前端显示格式
            String frontendType = convertDatabaseTypeToFrontend(enterpriseInfo.getEnterprise().getType());
            dto.setType(frontendType != null ? frontendType : "");
            dto.setDemand(enterpriseInfo.getEnterprise().getDemand() != null ? enterpriseInfo.getEnterprise().getDemand() : "");
            dto.setSpec(enterpriseInfo.getEnterprise().getSpec() != null ? enterpriseInfo.getEnterprise().getSpec() : "");
        }

        // 设置联系人信息 - 从EnterpriseInfoDTO聚合的联系人信息中获取
        if (enterpriseInfo.getContacts() != null) {
            dto.setNickName(enterpriseInfo.getContacts().getNickName() != null ? enterpriseInfo.getContacts().getNickName() : "");
            // The phone number becomes the merge key in the listing endpoints, so an empty value
            // pushes the caller to the id fallback.
            dto.setPhoneNumber(enterpriseInfo.getContacts().getPhoneNumber() != null ? enterpriseInfo.getContacts().getPhoneNumber() : "");
            dto.setWechat(enterpriseInfo.getContacts().getWechat() != null ? enterpriseInfo.getContacts().getWechat() : "");
            dto.setAccount(enterpriseInfo.getContacts().getAccount() != null ? enterpriseInfo.getContacts().getAccount() : "");
            dto.setAccountNumber(enterpriseInfo.getContacts().getAccountNumber() != null ? enterpriseInfo.getContacts().getAccountNumber() : "");
            dto.setBank(enterpriseInfo.getContacts().getBank() != null ? enterpriseInfo.getContacts().getBank() : "");
            dto.setAddress(enterpriseInfo.getContacts().getAddress() != null ? enterpriseInfo.getContacts().getAddress() : "");
            // Timestamps are copied as they are and may stay null.
            dto.setCreated_at(enterpriseInfo.getContacts().getCreated_at());
            dto.setUpdated_at(enterpriseInfo.getContacts().getUpdated_at());
        }

        // 设置负责人信息 - 从EnterpriseInfoDTO聚合的负责人信息中获取
        if (enterpriseInfo.getManagers() != null) {
            // These manager fields come from the enterprise's own Managers record, not from the
            // UsersManagements batch used for WeChat records.
            dto.setManagercompany(enterpriseInfo.getManagers().getManagercompany() != null ? enterpriseInfo.getManagers().getManagercompany() : "");
            dto.setManagerdepartment(enterpriseInfo.getManagers().getManagerdepartment() != null ? enterpriseInfo.getManagers().getManagerdepartment() : "");
            dto.setOrganization(enterpriseInfo.getManagers().getOrganization() != null ? enterpriseInfo.getManagers().getOrganization() : "");
            dto.setRole(enterpriseInfo.getManagers().getRole() != null ? enterpriseInfo.getManagers().getRole() : "");
            dto.setUserName(enterpriseInfo.getManagers().getUserName() != null ? enterpriseInfo.getManagers().getUserName() : "");
            dto.setAssistant(enterpriseInfo.getManagers().getAssistant() != null ? enterpriseInfo.getManagers().getAssistant() : "");
        }

        // 标记数据源
        dto.setDataSource("enterprise");

        // Product fields are not set for enterprise records. The WeChat merge in
        // updateUnifiedDTOWithWechatData can fill them later when the phone numbers match.
        return dto;
    }

    /**
     * 将UserProductCartDTO转换为UnifiedCustomerDTO
     * 使用预查询的负责人信息Map，避免逐条查询
     * @param userInfo 用户信息DTO
     * @param managerMap 预查询的负责人信息Map，key为userId
     * @return 统一客户信息DTO
     */
    private UnifiedCustomerDTO convertToUnifiedDTOForPublicSea(UserProductCartDTO userInfo, Map<String, UsersManagements> managerMap) {
        // The userId becomes the DTO id and the lookup key for manager fields. Contact, manager
        // and product fields are filled by the helpers that follow.
        UnifiedCustomerDTO dto = new UnifiedCustomerDTO();

        // 逐字段设置UserProductCartDTO的客户信息，防止null值
        dto.setId(userInfo.getUserId() != null ? userInfo.getUserId() : "");
        // Callers only reach this method with a non-empty phone, because records without one are
        // skipped first.
        dto.setPhoneNumber(userInfo.getPhoneNumber() != null ? userInfo.getPhoneNumber() : "");
        dto.setCompany(userInfo.getCompany() != null ? userInfo.getCompany() : "");
        
        dto.setRegion(userInfo.getRegion() != null ? userInfo.getRegion() : "");
        dto.setDemand(userInfo.getDemand() != null ? userInfo.getDemand() : "");
        dto.setSpec(userInfo.getSpec() != null ? userInfo.getSpec() : "");
        // 转换类型为前端显示格式
        String frontendType = convertDatabaseTypeToFrontend(userInfo.getType());
        // The type is converted to its display label here. Null becomes an empty string rather
        // than staying null.
        dto.setType(frontendType != null ? frontendType : "");
        dto.setNickName(userInfo.getNickName() != null ? userInfo.getNickName() : "");
        // A null level defaults to the Chinese public-pool label, which is one of the values
        // isPublicSeaCustomer treats as public pool.
        dto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池");

        // Timestamps pass through unchanged and may be null.
        dto.setCreated_at(userInfo.getCreated_at());
        dto.setUpdated_at(userInfo.getUpdated_at());

        // 标记数据源
        dto.setDataSource("wechat");

        // 逐字段设置联系人信息，防止数组访问错误
        setContactInfoSafely(dto, userInfo);

        // 使用预查询的负责人信息
        setManagerInfoFromMap(dto, userInfo.getUserId(), managerMap);

        // 设置购物车信息 - 取第一个CartItem
        if (userInfo.getCartItems() != null && !userInfo.getCartItems().isEmpty()) {
            // Only the first cart item fills the flat product fields. The whole list is kept
            // separately in customDetails as an Object array.
            UserProductCartDTO.CartItem cartItem = userInfo.getCartItems().get(0);
            dto.setProductName(cartItem.getProductName() != null ? cartItem.getProductName() : "");
            dto.setSpecification(cartItem.getSpecification() != null ? cartItem.getSpecification() : "");
            // Quantity is narrowed with intValue(), and a missing quantity becomes 0.
            dto.setQuantity(cartItem.getQuantity() != null ? cartItem.getQuantity().intValue() : 0);
            dto.setGrossWeight(cartItem.getGrossWeight() != null ? cartItem.getGrossWeight() : BigDecimal.ZERO);
            dto.setYolk(cartItem.getYolk() != null ? cartItem.getYolk() : "");
            // Variety is cleared here, matching setDefaultProductValues, so the field is never
            // left null on this path.
            dto.setVariety(""); // 购物车项不提供品种，设置为空字符串

            // 将完整的CartItem列表保存到自定义详情字段中
            dto.setCustomDetails(userInfo.getCartItems().toArray());
        } else {
            // 设置默认值，防止空值安全问题
            setDefaultProductValues(dto);
        }

        // nickName and phone come from the user record itself. The contact helper only sets the
        // WeChat, account, bank and address fields.
        return dto;
    }

    /**
     * 从预查询的Map中设置负责人信息
     * @param dto 统一客户DTO
     * @param userId 用户ID
     * @param managerMap 预查询的负责人信息Map
     */
    private void setManagerInfoFromMap(UnifiedCustomerDTO dto, String userId, Map<String, UsersManagements> managerMap) {
        try {
            System.out.println("🔍 从批量Map中查询用户负责人信息，用户ID: " + userId);

            // HashMap.get accepts a null key and returns null for it, so a record without a userId
            // falls through to the default manager values.
            UsersManagements userManager = managerMap.get(userId);
            if (userManager != null) {
                System.out.println("✅ 从批量Map中找到负责人信息，设置到DTO");

                // Each manager field becomes an empty string when null, so the DTO never carries
                // null manager fields on this path.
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
                // A missing entry can also mean the batch query failed or the userId was absent,
                // not only a public-pool customer.
                System.out.println("⚠️ 未在批量Map中找到负责人信息，用户可能为公海池客户");
                // 未找到负责人信息时使用默认值
                setDefaultManagerValues(dto);
            }
        } catch (Exception e) {
            // Any exception while copying also results in blank manager fields, so a DTO is still
            // returned.
            System.err.println("❌ 从Map设置负责人信息失败: " + e.getMessage());
            // 发生异常时使用默认值
            setDefaultManagerValues(dto);
        }
    }

    /**
     * 设置默认的负责人信息值
     * @param dto 统一客户DTO
     */
    private void setDefaultManagerValues(UnifiedCustomerDTO dto) {
        // Empty strings rather than nulls keep the manager fields consistent with the other
        // conversions.
        dto.setManagercompany("");
        dto.setManagerdepartment("");
        dto.setOrganization("");
        dto.setRole("");
        dto.setUserName("");
        dto.setAssistant("");
    }

    /**
     * 更新已存在的UnifiedCustomerDTO，合并Wechat数据
     * @param existingDto 已存在的统一DTO
     * @param userInfo Wechat用户数据
     */
    private void updateUnifiedDTOWithWechatData(UnifiedCustomerDTO existingDto, UserProductCartDTO userInfo) {
        // 更新产品购物车信息（如果企业数据中没有产品信息）
        if ((existingDto.getProductName() == null || existingDto.getProductName().isEmpty()) &&
            userInfo.getCartItems() != null && !userInfo.getCartItems().isEmpty()) {

            // Cart fields are copied only while the existing productName is null or empty. The
            // first merged WeChat record with a named product wins, and later ones with the same
            // phone leave it alone. Variety is not touched here.
            UserProductCartDTO.CartItem cartItem = userInfo.getCartItems().get(0);
            existingDto.setProductName(cartItem.getProductName() != null ? cartItem.getProductName() : "");
            existingDto.setSpecification(cartItem.getSpecification() != null ? cartItem.getSpecification() : "");
            // The same intValue() narrowing and zero default as in
            // convertToUnifiedDTOForPublicSea.
            existingDto.setQuantity(cartItem.getQuantity() != null ? cartItem.getQuantity().intValue() : 0);
            existingDto.setGrossWeight(cartItem.getGrossWeight() != null ? cartItem.getGrossWeight() : BigDecimal.ZERO);
            existingDto.setYolk(cartItem.getYolk() != null ? cartItem.getYolk() : "");
            existingDto.setCustomDetails(userInfo.getCartItems().toArray());
        }

        // 更新等级信息（如果已有记录中没有）
        if (existingDto.getLevel() == null || existingDto.getLevel().isEmpty()) {
            // The level fills in only when blank. An enterprise record with a null level already
            // holds an empty string, so it takes the WeChat level, or the public-pool label when
            // that is null too. The data source below is then set to mixed unconditionally, even
            // if nothing was copied.
            existingDto.setLevel(userInfo.getLevel() != null ? userInfo.getLevel() : "公海池");
        }

        // 标记为混合数据源
        existingDto.setDataSource("mixed");
    }

    /**
     * 打印最终统计
     */
    private void printFinalStatistics(Map<String, UnifiedCustomerDTO> resultMap,
                                    int enterpriseCount, int wechatCount, int updateCount) {
        // Logging only: this method does not change resultMap or the counts.
        System.out.println("====================================================");
        System.out.println("📈 数据源查询统计:");
        System.out.println("🏢 企业数据源: " + enterpriseCount + " 条记录");
        // The WeChat total counts new plus merged records. For example, 2 new and 2 merged prints
        // 4.
        System.out.println("📱 Wechat数据源: " + (wechatCount + updateCount) + " 条记录 (" + wechatCount + " 新增, " + updateCount + " 更新)");
        System.out.println("📊 合并后总客户数: " + resultMap.size() + " 条记录");
        System.out.println("====================================================");
        
        // 打印样例 - 展示UnifiedCustomerDTO的完整内容，只打印一个对象
        int sampleCount = 0;
        System.out.println("📋 最终数据样例:");
        
        // HashMap iteration order is unspecified, so the one sample printed is not necessarily the
        // first record inserted.
        for (Map.Entry<String, UnifiedCustomerDTO> entry : resultMap.entrySet()) {
            // The break after one entry limits the sample to a single record.
            if (sampleCount >= 1) break; // 只打印第一个对象
            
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
            
            // 产品购物车信息
            System.out.println("   产品名称: " + dto.getProductName());
            System.out.println("   品种: " + dto.getVariety());
            System.out.println("   规格说明: " + dto.getSpecification());
            System.out.println("   数量: " + dto.getQuantity());
            System.out.println("   毛重: " + dto.getGrossWeight());
            System.out.println("   蛋黄: " + dto.getYolk());
            
            // 联系人信息
            System.out.println("   账户: " + dto.getAccount());
            System.out.println("   账号: " + dto.getAccountNumber());
            System.out.println("   银行: " + dto.getBank());
            System.out.println("   地址: " + dto.getAddress());
            
            // 负责人信息
            System.out.println("   负责公司: " + dto.getManagercompany());
            System.out.println("   负责部门: " + dto.getManagerdepartment());
            System.out.println("   组织: " + dto.getOrganization());
            System.out.println("   角色: " + dto.getRole());
            System.out.println("   负责人: " + dto.getUserName());
            System.out.println("   协助人: " + dto.getAssistant());
            
            // 时间信息
            System.out.println("   创建时间: " + dto.getCreated_at());
            System.out.println("   更新时间: " + dto.getUpdated_at());
            
            // 列表信息
            if (dto.getCartItems() != null && !dto.getCartItems().isEmpty()) {
                System.out.println("   购物车项数量: " + dto.getCartItems().size());
                // At most three cart items are printed per sample.
                for (int i = 0; i < Math.min(dto.getCartItems().size(), 3); i++) {
                    var item = dto.getCartItems().get(i);
                    System.out.println("     购物车项 " + (i + 1) + ":");
                    System.out.println("       ID: " + item.getCartItemId());
                    System.out.println("       产品ID: " + item.getProductId());
                    System.out.println("       产品名称: " + item.getProductName());
                    System.out.println("       规格: " + item.getSpecification());
                    System.out.println("       数量: " + item.getQuantity());
                    System.out.println("       毛重: " + item.getGrossWeight());
                    System.out.println("       蛋黄: " + item.getYolk());
                }
            } else {
                System.out.println("   购物车项: 无");
            }
            
            if (dto.getContacts() != null && !dto.getContacts().isEmpty()) {
                System.out.println("   联系人数量: " + dto.getContacts().size());
                // At most three contacts are printed, mirroring the cart item limit.
                for (int i = 0; i < Math.min(dto.getContacts().size(), 3); i++) {
                    var contact = dto.getContacts().get(i);
                    System.out.println("     联系人 " + (i + 1) + ":");
                    System.out.println("       ID: " + contact.getContactId());
                    System.out.println("       微信: " + contact.getWechat());
                    System.out.println("       账户: " + contact.getAccount());
                    System.out.println("       账号: " + contact.getAccountNumber());
                    System.out.println("       银行: " + contact.getBank());
                    System.out.println("       地址: " + contact.getAddress());
                }
            } else {
                System.out.println("   联系人列表: 无");
            }
            
            // 自定义详情
            if (dto.getCustomDetails() != null && dto.getCustomDetails().length > 0) {
                System.out.println("   自定义详情数量: " + dto.getCustomDetails().length);
            } else {
                System.out.println("   自定义详情: 无");
            }
            
            sampleCount++;
            System.out.println(); // 空行分隔
        }
        
        System.out.println("====================================================");
    }

    /**
     * 设置默认的产品信息值
     * @param dto 统一客户DTO
     */
    private void setDefaultProductValues(UnifiedCustomerDTO dto) {
        // Used when a WeChat record has no cart items. Every product field gets a non-null value:
        // empty strings, zero quantity and BigDecimal.ZERO weight.
        dto.setProductName("");
        dto.setVariety("");
        dto.setSpecification("");
        dto.setQuantity(0);
        dto.setGrossWeight(BigDecimal.ZERO);
        dto.setYolk("");
    }

    /**
     * 安全地设置联系人信息，防止数组访问错误
     * @param dto 统一客户DTO
     * @param userInfo 用户信息DTO
     */
    private void setContactInfoSafely(UnifiedCustomerDTO dto, UserProductCartDTO userInfo) {
        // 检查联系人列表是否存在且不为空
        if (userInfo.getUsersContacts() == null || userInfo.getUsersContacts().isEmpty()) {
            // A null or empty contact list yields blank contact fields rather than leaving them
            // unset.
            setDefaultContactValues(dto);
            return;
        }

        // 过滤掉可能为null的联系人，确保安全访问
        List<UserProductCartDTO.UsersContacts> validContacts = userInfo.getUsersContacts().stream()
            .filter(contact -> contact != null)
            .collect(Collectors.toList());

        // A list made only of null entries is treated the same as an empty one.
        if (validContacts.isEmpty()) {
            setDefaultContactValues(dto);
            return;
        }

        // 安全地设置有效联系人信息
        UserProductCartDTO.UsersContacts contact = validContacts.get(0);
        // Only the first non-null contact is used, and each of its null fields becomes an empty
        // string.
        dto.setWechat(contact.getWechat() != null ? contact.getWechat() : "");
        dto.setAccount(contact.getAccount() != null ? contact.getAccount() : "");
        dto.setAccountNumber(contact.getAccountNumber() != null ? contact.getAccountNumber() : "");
        dto.setBank(contact.getBank() != null ? contact.getBank() : "");
        dto.setAddress(contact.getAddress() != null ? contact.getAddress() : "");
    }

    /**
     * 设置默认的联系人信息值
     * @param dto 统一客户DTO
     */
    private void setDefaultContactValues(UnifiedCustomerDTO dto) {
        // Only the five contact fields set by setContactInfoSafely are reset here. nickName and
        // phone are left as already set.
        dto.setWechat("");
        dto.setAccount("");
        dto.setAccountNumber("");
        dto.setBank("");
        dto.setAddress("");
    }

    /**
     * 根据ID获取客户信息
     * @param id 客户ID
     * @return 客户信息
     */
    @GetMapping("/{id}")
    public ResponseEntity<Map<String, Object>> getCustomerById(@PathVariable String id) {
        // Spring prefers literal paths over the {id} pattern, so requests such as /pool/health or
        // /pool/search reach their own handlers instead of this one.
        Map<String, Object> response = new HashMap<>();
        
        try {
            // A null result gives 404. An exception from the service gives 500 with its message.
            EnterpriseInfoDTO customer = enterpriseService.getEnterpriseInfoById(id);
            if (customer != null) {
                response.put("success", true);
                response.put("data", customer);
                response.put("message", "获取客户信息成功");
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", "未找到对应的客户信息");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
            }
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 根据关键词搜索客户信息
     * @param keyword 搜索关键词
     * @return 搜索结果
     */
    @GetMapping("/search")
    public ResponseEntity<Map<String, Object>> searchCustomers(@RequestParam(required = false) String keyword) {
        // The keyword is optional and passed to the service as received, possibly null.
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Each enterprise type is rewritten in place to its display label before the list is
            // returned.
            List<EnterpriseInfoDTO> customers = enterpriseService.searchEnterprises(keyword);
            
            // 在返回结果前转换类型字段
            for (EnterpriseInfoDTO customer : customers) {
                // Results without an Enterprise part are returned without conversion.
                if (customer.getEnterprise() != null) {
                    String frontendType = convertDatabaseTypeToFrontend(customer.getEnterprise().getType());
                    customer.getEnterprise().setType(frontendType);
                }
            }
            
            response.put("success", true);
            response.put("data", customers);
            response.put("message", "搜索客户信息成功");
            // total equals the list size. No merging or de-duplication happens on this endpoint.
            response.put("total", customers.size());
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "搜索客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }

    /**
     * 获取所有企业信息
     * @return 企业信息列表
     */
    @GetMapping("/enterprises")
    public ResponseEntity<Map<String, Object>> getAllEnterprises() {
        Map<String, Object> response = new HashMap<>();

        try {
            // Each Enterprise entity's type is converted in place. The list is returned otherwise
            // as the service produced it.
            List<Enterprise> enterprises = enterpriseService.getAllEnterprises();

            // 在返回结果前转换类型字段
            for (Enterprise enterprise : enterprises) {
                // The same conversion rules apply: null stays null and unknown codes pass through.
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
     * 根据企业ID获取联系人信息
     * @param id 企业ID
     * @return 联系人信息列表
     */
    @GetMapping("/{id}/contacts")
    public ResponseEntity<Map<String, Object>> getContactsByEnterpriseId(@PathVariable String id) {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // The id is passed straight to the service. The response wraps the list with its size
            // as total.
            List<Contacts> contacts = enterpriseService.getContactsByEnterpriseId(id);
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
     * 根据企业ID获取负责人信息
     * @param id 企业ID
     * @return 负责人信息列表
     */
    @GetMapping("/{id}/managers")
    public ResponseEntity<Map<String, Object>> getManagersByEnterpriseId(@PathVariable String id) {
        Map<String, Object> response = new HashMap<>();

        try {
            // The same response shape as the contacts lookup: success, data, message and total.
            List<Managers> managers = enterpriseService.getManagersByEnterpriseId(id);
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
     * @return 服务状态
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, Object>> healthCheck() {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("message", "客户信息服务运行正常");
        // The timestamp is the server clock in epoch milliseconds when the request was handled.
        response.put("timestamp", System.currentTimeMillis());
        return ResponseEntity.ok(response);
    }

    /**
     * 获取所有客户信息（双数据源合并显示，无负责人过滤）
     * 需要登录认证信息，不进行负责人过滤
     * 数据去重：以电话号码为key进行去重
     * 查询策略：企业数据 + Wechat数据 合并，以电话号码为key去重
     * @return 客户信息列表
     */
    @ResponseBody
    @GetMapping("/all-customers")
    public ResponseEntity<Map<String, Object>> getAllCustomersWithoutFilter(HttpServletRequest request) {
        // Same merge as /customers, except that no per-record visibility checks run.
        // Authentication is still required.
        System.out.println("====================================================");
        System.out.println("🔄 开始获取所有客户信息 - 双数据源查询（无负责人过滤）");
        System.out.println("====================================================");

        Map<String, Object> response = new HashMap<>();

        try {
            // 获取用户认证信息 - 销售端接口（只校验登录，不做负责人过滤）
            ManagerAuthInfo authInfo = getManagerAuthInfoFromRequest(request, false);
            if (authInfo == null) {
                System.out.println("❌ 未找到用户认证信息");
                response.put("success", false);
                response.put("message", "用户未登录或认证信息缺失");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(response);
            }

            Map<String, UnifiedCustomerDTO> resultMap = new HashMap<>();

            // 第一步：获取企业数据（无负责人过滤）
            System.out.println("🏢 开始获取企业数据...");
            // Every enterprise record is converted, including those whose manager does not match
            // the caller.
            List<EnterpriseInfoDTO> enterpriseData = enterpriseService.getAllEnterpriseInfo();

            System.out.println("✅ 企业数据查询完成");
            System.out.println("📊 企业数据条数: " + enterpriseData.size());

            int enterpriseCount = 0;
            if (enterpriseData != null) {
                for (EnterpriseInfoDTO enterpriseInfo : enterpriseData) {
                    try {
                        UnifiedCustomerDTO dto = convertToUnifiedDTOFromEnterprise(enterpriseInfo);
                        // Same key rule as /customers: the phone number when non-empty, otherwise
                        // the enterprise id.
                        String key = dto.getPhoneNumber() != null && !dto.getPhoneNumber().isEmpty() ?
                                   dto.getPhoneNumber() : dto.getId();

                        // 避免将null作为key
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无有效标识的企业数据");
                            continue;
                        }

                        resultMap.put(key, dto);

                        if (++enterpriseCount <= 3) {
                            System.out.println("📝 企业客户样例 " + enterpriseCount + ": 公司=" + dto.getCompany() +
                                             ", 联系人=" + dto.getNickName() + ", 手机=" + dto.getPhoneNumber() +
                                             ", 类型=" + dto.getType());
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理企业数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                System.out.println("✅ 企业数据源成功处理: " + enterpriseCount + " 条记录");
            }

            // 第二步：获取Wechat数据（无负责人过滤）
            System.out.println("📱 开始获取wechat数据...");
            // This list skips both the auth-aware service variant and
            // hasPermissionToViewWechatCustomer, so public-pool and assigned customers are all
            // included.
            List<UserProductCartDTO> userData = poolCustomerService.getAllCustomersWithoutFilter();

            // 批量获取所有用户的负责人信息，避免逐条查询
            List<String> allUserIds = new ArrayList<>();
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    if (userInfo.getUserId() != null && !userInfo.getUserId().isEmpty()) {
                        allUserIds.add(userInfo.getUserId());
                    }
                }
            }

            // 批量查询所有用户的负责人信息
            Map<String, UsersManagements> managerMap = new HashMap<>();
            // Same batch manager lookup as /customers. A failure only blanks the manager fields of
            // new WeChat records.
            if (!allUserIds.isEmpty()) {
                try {
                    List<UsersManagements> allManagers = usersManagementsMapper.findByUserIds(allUserIds);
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

            // Merging follows the /customers rules: WeChat records without a phone are dropped,
            // matching phones merge, and new phones add records.
            if (userData != null) {
                for (UserProductCartDTO userInfo : userData) {
                    try {
                        String key = userInfo.getPhoneNumber() != null ?
                                   userInfo.getPhoneNumber() : "";

                        // 避免将null作为key，确保key不为空
                        if (!StringUtils.hasText(key)) {
                            System.out.println("⚠️ 跳过无手机号的用户数据");
                            continue;
                        }

                        // A merged record keeps its enterprise manager fields and gains cart and
                        // level data, as in /customers.
                        if (resultMap.containsKey(key)) {
                            // 如果key已存在，合并Wechat数据到现有记录
                            UnifiedCustomerDTO existingDto = resultMap.get(key);
                            updateUnifiedDTOWithWechatData(existingDto, userInfo);
                            updateCount++;
                        } else {
                            // 如果key不存在，创建新记录
                            UnifiedCustomerDTO dto = convertToUnifiedDTOForPublicSea(userInfo, managerMap);
                            resultMap.put(key, dto);
                            wechatCount++;
                        }
                    } catch (Exception e) {
                        System.err.println("❌ 处理用户数据时出错: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                System.out.println("✅ Wechat数据源成功处理: " + wechatCount + " 条新记录, " +
                                 updateCount + " 条更新记录");
            }

            // 最终统计
            printFinalStatistics(resultMap, enterpriseCount, wechatCount, updateCount);

            // 返回结果
            response.put("success", true);
            // The data value is again the keyed map, with counts computed the same way as in
            // /customers.
            response.put("data", resultMap);
            response.put("message", "获取客户信息成功");
            response.put("total", resultMap.size());
            response.put("enterpriseCount", enterpriseCount);
            response.put("wechatCount", wechatCount);
            response.put("updateCount", updateCount);

            // Type conversion and the wechat default for a missing data source are applied before
            // returning, as in /customers.
            return ResponseEntity.ok(convertTypesForFrontend(response));

        } catch (Exception e) {
            // Only failures outside the per-record handlers reach this catch. They return 500 with
            // the exception message.
            System.err.println("❌ 获取客户信息失败: " + e.getMessage());
            e.printStackTrace();
            response.put("success", false);
            response.put("message", "获取客户信息失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }
}
