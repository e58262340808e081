/*
 * Checks a login against stored records and, on success, issues an in-memory session token tied to
 * the caller's management details. authenticate runs its steps in a fixed order. It finds the
 * login row by project and user name, compares the password, loads the project's permission level,
 * and decides sales or supply side from the project name. It then looks up the manager profile,
 * first in that side's managers table and otherwise in its usermanagements table. The details are
 * stored in the shared loggedIn map under the new token, and getAuthInfo later reads them back
 * from an Authorization header.
 */
package com.example.web.service;

import com.example.web.entity.Login;
import com.example.web.entity.Managers;
import com.example.web.entity.Rootdb;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.LoginMapper;
import com.example.web.mapper.ManagersMapper;
import com.example.web.mapper.RootdbMapper;
import com.example.web.mapper.SupplyManagersMapper;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.mapper.UsersManagementsMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring singleton, the one instance and its loggedIn map are shared by all requests.
 */
@Service
public class LoginService {

    /**
     * loginMapper and rootdbMapper serve both sides, while the managers and usermanagements
     * lookups each have a sales mapper and a Supply mapper, chosen per call from the project name.
     */
    @Autowired
    private LoginMapper loginMapper;

    @Autowired
    private RootdbMapper rootdbMapper;

    @Autowired
    private UsersManagementsMapper usersManagementsMapper;

    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    @Autowired
    private ManagersMapper managersMapper;

    @Autowired
    private SupplyManagersMapper supplyManagersMapper;

    // 已登录的token → 登录时确定的认证信息
    private final Map<String, Map<String, Object>> loggedIn = new ConcurrentHashMap<>();

    /**
     * The success key of the returned map gives the outcome, and failures carry a message. Only a
     * missing user ("user") or a wrong password ("password") also set errorType; a missing
     * permission row, a missing profile or a thrown exception leave it unset. Exceptions from the
     * lookups are caught and reported as success false with their message, so they do not
     * propagate to the caller.
     */
    public Map<String, Object> authenticate(String projectName, String userName, String password) {
        Map<String, Object> result = new HashMap<>();

        try {
            System.out.println("=== 开始认证过程 ===");
            System.out.println("工位名: " + projectName + ", 用户名: " + userName);

            // 1. 验证用户登录信息
            Login loginInfo = loginMapper.findByProjectNameAndUserName(projectName, userName);
            System.out.println("登录信息查询结果: " + (loginInfo != null ? "成功" : "失败"));

            // With no login row for this project and user pair, the method stops before any
            // password check.
            if (loginInfo == null) {
                result.put("success", false);
                result.put("message", "用户名或工位名不存在");
                result.put("errorType", "user");
                return result;
            }

            // 验证密码（明文比较）
            boolean passwordCorrect = loginInfo.getPassword().equals(password);
            System.out.println("密码验证: " + (passwordCorrect ? "正确" : "错误"));

            // The comparison calls equals on the stored password, so a null argument just fails
            // here, while a null stored password throws and ends in the catch block.
            if (!passwordCorrect) {
                result.put("success", false);
                result.put("message", "密码错误");
                result.put("errorType", "password");
                return result;
            }

            // 2. 获取用户权限信息
            Rootdb rootInfo = rootdbMapper.findByProjectName(projectName);
            System.out.println("权限信息查询结果: " + (rootInfo != null ? "成功" : "失败"));
            System.out.println("权限等级: " + (rootInfo != null ? rootInfo.getRoot() : "无"));

            // A correct password still fails when the project has no permission row, because the
            // root value returned to the client comes from this row.
            if (rootInfo == null) {
                result.put("success", false);
                result.put("message", "未找到该职位的权限信息");
                return result;
            }

            // 3. 使用 login 表的 ID 作为 loginId 用于关联查询
            String loginId = String.valueOf(loginInfo.getId());
            // loginId is the login row's id as text. It serves as the managerId key in both
            // profile lookups and is echoed back in the result.
            System.out.println("登录ID (loginId): " + loginId);

            // 识别系统类型
            boolean isSupplySide = isSupplySideProject(projectName);
            System.out.println("🔄 系统识别: " + (isSupplySide ? "采购端" : "销售端"));

            // 4. 获取用户管理信息 - 先从 managers 表获取
            UsersManagements userManagement = null;
            boolean fromManagersTable = false;

            // 首先尝试从 managers 表获取
            List<Managers> managersList;
            // The profile lookup has two stages: the managers table first, then the
            // usermanagements table only when the first returns null or an empty list. Both stages
            // query by user name plus loginId on the side chosen above.
            if (isSupplySide) {
                managersList = supplyManagersMapper.selectByUserNameAndManagerId(userName, loginId);
            } else {
                managersList = managersMapper.selectByUserNameAndManagerId(userName, loginId);
            }

            if (managersList != null && !managersList.isEmpty()) {
                // 从 managers 表找到数据
                Managers manager = managersList.get(0);

                // 如果有多个记录，取最新的
                if (managersList.size() > 1) {
                    System.out.println("找到多个 managers 记录，数量: " + managersList.size());
                    // Several matches are narrowed to the newest updated_at, so timestamps T1
                    // earlier than T2 yield the T2 record. The comparator treats a pair as equal
                    // when either timestamp is null.
                    Optional<Managers> latestManager = managersList.stream()
                            .sorted((m1, m2) -> {
                                if (m1.getUpdated_at() != null && m2.getUpdated_at() != null) {
                                    return m2.getUpdated_at().compareTo(m1.getUpdated_at());
                                }
                                return 0;
                            })
                            .findFirst();
                    manager = latestManager.orElse(managersList.get(0));
                }

                // Managers rows are reshaped into UsersManagements so the code below handles both
                // sources alike, and fromManagersTable records which source supplied the profile
                // for the client.
                userManagement = convertManagerToUserManagement(manager);
                fromManagersTable = true;
                System.out.println("✅ 从 managers 表获取用户管理信息");
            } else {
                // 如果 managers 表没有数据，从 usermanagements 表获取
                List<UsersManagements> userManagementsList;
                if (isSupplySide) {
                    userManagementsList = supplyUsersManagementsMapper.findByUserNameAndManagerId(userName, loginId);
                } else {
                    userManagementsList = usersManagementsMapper.findByUserNameAndManagerId(userName, loginId);
                }

                if (userManagementsList != null && !userManagementsList.isEmpty()) {
                    if (userManagementsList.size() > 1) {
                        System.out.println("找到多个 usermanagements 记录，数量: " + userManagementsList.size());
                        // This uses the same newest-updated_at selection as the managers branch.
                        Optional<UsersManagements> latestManagement = userManagementsList.stream()
                                .sorted((u1, u2) -> {
                                    if (u1.getUpdated_at() != null && u2.getUpdated_at() != null) {
                                        return u2.getUpdated_at().compareTo(u1.getUpdated_at());
                                    }
                                    return 0;
                                })
                                .findFirst();
                        userManagement = latestManagement.orElse(userManagementsList.get(0));
                    } else {
                        userManagement = userManagementsList.get(0);
                    }
                    System.out.println("✅ 从 usermanagements 表获取用户管理信息");
                }
            }

            // 5. 检查是否找到管理人信息
            if (userManagement == null) {
                // This is reached when neither table holds a profile for this user name and
                // loginId, even though the password matched.
                result.put("success", false);
                result.put("message", "未找到对应的负责人信息，请检查用户名和密码是否正确！");
                return result;
            }

            // 添加调试信息
            System.out.println("用户管理信息详情:");
            System.out.println("  - 数据来源: " + (fromManagersTable ? "managers表" : "usermanagements表"));
            System.out.println("  - managerId: " + userManagement.getManagerId());
            System.out.println("  - managercompany: " + userManagement.getManagercompany());
            System.out.println("  - managerdepartment: " + userManagement.getManagerdepartment());
            System.out.println("  - organization: " + userManagement.getOrganization());
            System.out.println("  - role: " + userManagement.getRole());
            System.out.println("  - userName: " + userManagement.getUserName());
            System.out.println("  - assistant: " + userManagement.getAssistant());

            // 生成token
            String token = generateToken(isSupplySide);

            // 6. 返回成功结果
            result.put("success", true);
            // The token is recognised by getAuthInfo only through the loggedIn entry written
            // below.
            result.put("token", token);
            result.put("root", rootInfo.getRoot());
            result.put("user", buildUserResponse(userManagement));
            result.put("isSupplySide", isSupplySide);
            result.put("fromManagersTable", fromManagersTable);
            result.put("loginId", loginId); // 返回 loginId 给前端

            // 7. 在最外层也添加 authInfo 字段给前端使用
            Map<String, Object> authInfo = new HashMap<>();
            // authInfo carries the same values as the user map, but under the keys company and
            // department instead of managercompany and managerdepartment. Nulls become empty
            // strings.
            authInfo.put("managerId", userManagement.getManagerId() != null ? userManagement.getManagerId() : "");
            authInfo.put("company", userManagement.getManagercompany() != null ? userManagement.getManagercompany() : "");
            authInfo.put("department", userManagement.getManagerdepartment() != null ? userManagement.getManagerdepartment() : "");
            authInfo.put("organization", userManagement.getOrganization() != null ? userManagement.getOrganization() : "");
            authInfo.put("role", userManagement.getRole() != null ? userManagement.getRole() : "");
            authInfo.put("userName", userManagement.getUserName() != null ? userManagement.getUserName() : "");
            authInfo.put("assistant", userManagement.getAssistant() != null ? userManagement.getAssistant() : "");
            result.put("authInfo", authInfo);
            // The same map object placed in the result is stored under the token, so a later
            // change to the result's authInfo also changes what getAuthInfo returns. Only this
            // success path adds to loggedIn.
            loggedIn.put(token, authInfo);

            System.out.println("✅ 返回完整认证信息: " + authInfo);
            System.out.println("=== 认证过程结束 ===");

        } catch (Exception e) {
            System.err.println("认证过程中发生异常: " + e.getMessage());
            e.printStackTrace();
            result.put("success", false);
            result.put("message", "登录过程中发生错误: " + e.getMessage());
        }

        return result;
    }

    // 将 Managers 对象转换为 UsersManagements 对象
    private UsersManagements convertManagerToUserManagement(Managers manager) {
        UsersManagements userManagement = new UsersManagements();
        // Two ids swap roles here: the Managers manager_id becomes the UsersManagements id, and
        // the Managers id becomes userId.
        userManagement.setId(manager.getManager_id());
        userManagement.setUserId(manager.getId());
        userManagement.setManagerId(manager.getManagerId());
        userManagement.setManagercompany(manager.getManagercompany());
        userManagement.setManagerdepartment(manager.getManagerdepartment());
        userManagement.setOrganization(manager.getOrganization());
        userManagement.setRole(manager.getRole());
        userManagement.setRoot(manager.getRoot());
        userManagement.setCreated_at(manager.getCreated_at());
        userManagement.setUpdated_at(manager.getUpdated_at());
        userManagement.setUserName(manager.getUserName());
        userManagement.setAssistant(manager.getAssistant());
        return userManagement;
    }

    // 识别是否为采购端
    private boolean isSupplySideProject(String projectName) {
        // A null project name counts as the sales side.
        if (projectName == null) return false;
        // Matching is a case-insensitive substring search. For example, "SupplyChain-A" and
        // "Global Procurement" are supply side, while "Sales-East" is not; lowercasing leaves the
        // Chinese keyword unaffected.
        String lowerProjectName = projectName.toLowerCase();
        return lowerProjectName.contains("supply") ||
                lowerProjectName.contains("purchase") ||
                lowerProjectName.contains("procurement") ||
                lowerProjectName.contains("采购");
    }

    private String generateToken(boolean isSupplySide) {
        String side = isSupplySide ? "supply" : "sales";
        // This gives a random UUID with the side appended, such as "<uuid>-supply". getAuthInfo
        // looks up the whole string, suffix included.
        return UUID.randomUUID() + "-" + side;
    }

    /**
     * 按请求头 Authorization（Bearer token）取登录时的认证信息，未登录返回 null
     */
    public Map<String, Object> getAuthInfo(String authorization) {
        // With no header, or with a token not in loggedIn, the result is null.
        if (authorization == null) return null;
        // Only a leading "Bearer " with a capital B and one space is stripped, and a bare token is
        // looked up as given. So "Bearer abc" and "abc" both find the entry stored under abc.
        return loggedIn.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private Map<String, Object> buildUserResponse(UsersManagements userManagement) {
        Map<String, Object> user = new HashMap<>();
        // This applies the same null-to-empty-string rule as authInfo, keyed by the entity field
        // names.
        user.put("managerId", userManagement.getManagerId() != null ? userManagement.getManagerId() : "");
        user.put("managercompany", userManagement.getManagercompany() != null ? userManagement.getManagercompany() : "");
        user.put("managerdepartment", userManagement.getManagerdepartment() != null ? userManagement.getManagerdepartment() : "");
        user.put("organization", userManagement.getOrganization() != null ? userManagement.getOrganization() : "");
        user.put("role", userManagement.getRole() != null ? userManagement.getRole() : "");
        user.put("userName", userManagement.getUserName() != null ? userManagement.getUserName() : "");
        user.put("assistant", userManagement.getAssistant() != null ? userManagement.getAssistant() : "");
        System.out.println("构建的用户响应: " + user);
        return user;
    }
}
