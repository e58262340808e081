/*
 * Moves supply-side customers one step down a pool ladder once they pass a configured age:
 * unclassified customers go to the organization sea pool, and organization-pool customers go to
 * the department pool. autoRecycleCustomers runs both steps in that order inside one transaction
 * on the wechat data source, started by the daily schedule or through manualRecycle. Each step
 * queries candidates older than its day threshold and rewrites their level in the users table.
 * Where a manager row exists, the step refreshes its update time and keeps the link. The other
 * public methods report the thresholds and list customers recycled in the last day.
 */
package com.example.web.service;

import com.example.web.annotation.DataSource;
import com.example.web.dto.UserProductCartDTO;
import com.example.web.entity.UsersManagements;
import com.example.web.mapper.SupplyUsersManagementsMapper;
import com.example.web.mapper.SupplyUsersMapper;

import java.time.LocalDateTime;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@NoArgsConstructor
public class SupplyCustomerRecycleService {

    @Autowired
    private SupplyUsersManagementsMapper supplyUsersManagementsMapper;

    @Autowired
    private SupplyUsersMapper supplyUsersMapper;

    // 从配置文件读取天数阈值，默认30天
    @Value("${app.recycle.unclassified-to-organization-days:30}")
    private int unclassifiedToOrganizationDays;

    /**
     * The second threshold also defaults to 30 days when its property is absent. It is read
     * separately from the first, so the two pools can use different ages.
     */
    @Value("${app.recycle.organization-to-department-days:30}")
    private int organizationToDepartmentDays;

    /**
     * The cron fields are seconds, minutes, hours, day, month and weekday, so this fires once a
     * day at 02:00:00 in the server's default time zone.
     */
    @Scheduled(cron = "0 0 2 * * ?") // 每天凌晨2点执行
    @DataSource("wechat") // DataSourceAspect(@Order(1)) 先于事务切换，事务连接取自 wechat 数据源
    @Transactional(rollbackFor = Exception.class)
    public void autoRecycleCustomers() {
        log.info("🎯 开始执行客户回流任务...");
        log.info("📅 回流配置 - 未分级->组织公海池: {}天, 组织->部门公海池: {}天",
                unclassifiedToOrganizationDays, organizationToDepartmentDays);

        // An exception escaping either step is logged and rethrown, so rollbackFor rolls back both
        // steps. Rethrowing the caught Exception compiles because the try body throws no checked
        // exceptions.
        try {
            // 1. 处理未分级客户 - 超过配置天数未守护 → 组织公海池
            recycleUnclassifiedToOrganization();

            // 2. 处理组织公海池客户 - 超过配置天数未守护 → 部门公海池
            recycleOrganizationToDepartment();

            log.info("✅ 客户回流任务执行完成");
        } catch (Exception e) {
            log.error("❌ 客户回流任务执行失败", e);
            throw e;
        }
    }

    /**
     * 处理未分级客户回流 - 保留负责人关系信息
     */
    private void recycleUnclassifiedToOrganization() {
        log.info("🔄 开始处理未分级客户回流...");

        // The query gets a cutoff of now minus the threshold, which with the default is thirty
        // days before the run.
        LocalDateTime thresholdTime = LocalDateTime.now().minusDays(unclassifiedToOrganizationDays);

        // 查询未分级客户
        List<UserProductCartDTO> unclassifiedCustomers = supplyUsersMapper
                .findUnclassifiedCustomersOlderThan(thresholdTime);

        log.info("📊 找到 {} 个需要回流的未分级客户 (阈值: {}天前)",
                unclassifiedCustomers.size(), unclassifiedToOrganizationDays);

        int recycledCount = 0;
        for (UserProductCartDTO customer : unclassifiedCustomers) {
            // Each customer has its own try block, so a failure is logged and the loop continues;
            // such per-customer errors never reach the outer rethrow.
            try {
                // 先获取客户的当前负责人信息（用于日志记录）
                UsersManagements currentManager = supplyUsersManagementsMapper.findByUserId(customer.getUserId());
                log.info("🔍 客户 {} 当前负责人信息: {}", customer.getUserId(),
                        currentManager != null ? currentManager.getUserName() : "无负责人");

                // 更新 users 表客户级别为组织公海池
                boolean success = supplyUsersMapper.updateCustomerLevel(
                        customer.getUserId(), "organization-sea-pools", LocalDateTime.now()
                );

                // recycledCount counts only customers whose level update reported success. A
                // failed manager time update is logged but does not undo that count.
                if (success) {
                    // 不删除 usermanagements 表中的关联记录
                    if (currentManager != null) {
                        // 更新用户管理表的更新时间，标记为已回流
                        boolean managerUpdated = supplyUsersManagementsMapper.updateManagerUpdateTime(
                                customer.getUserId(), LocalDateTime.now()
                        );
                        log.info("✅ 客户 {} 负责人信息已保留: {}", customer.getUserId(),
                                managerUpdated ? "成功" : "失败");
                    }

                    recycledCount++;
                    log.info("🔄 客户 {} 从未分级回流到组织公海池, 负责人: {}",
                            customer.getUserId(), currentManager != null ? currentManager.getUserName() : "无");
                }
            } catch (Exception e) {
                log.error("❌ 回流客户失败: {}", customer.getUserId(), e);
            }
        }

        log.info("✅ 未分级客户回流完成: {} 个客户已回流到组织公海池", recycledCount);
    }

    /**
     * 处理组织公海池客户回流 - 保留负责人关系信息
     */
    private void recycleOrganizationToDepartment() {
        log.info("🔄 开始处理组织公海池客户回流...");

        // This uses the same cutoff rule as the first step, with the organization-to-department
        // threshold.
        LocalDateTime thresholdTime = LocalDateTime.now().minusDays(organizationToDepartmentDays);

        // 查询组织公海池客户
        List<UserProductCartDTO> organizationCustomers = supplyUsersMapper
                .findOrganizationSeaPoolsCustomersOlderThan(thresholdTime);

        log.info("📊 找到 {} 个需要回流的组织公海池客户 (阈值: {}天前)",
                organizationCustomers.size(), organizationToDepartmentDays);

        int recycledCount = 0;
        for (UserProductCartDTO customer : organizationCustomers) {
            // Handling per customer mirrors the unclassified step and differs only in the target
            // level, department-sea-pools.
            try {
                // 先获取客户的当前负责人信息（用于日志记录）
                UsersManagements currentManager = supplyUsersManagementsMapper.findByUserId(customer.getUserId());
                log.info("🔍 客户 {} 当前负责人信息: {}", customer.getUserId(),
                        currentManager != null ? currentManager.getUserName() : "无负责人");

                // 更新 users 表客户级别为部门公海池
                boolean success = supplyUsersMapper.updateCustomerLevel(
                        customer.getUserId(), "department-sea-pools", LocalDateTime.now()
                );

                if (success) {
                    // 不删除 usermanagements 表中的关联记录
                    if (currentManager != null) {
                        // 更新用户管理表的更新时间，标记为已回流
                        boolean managerUpdated = supplyUsersManagementsMapper.updateManagerUpdateTime(
                                customer.getUserId(), LocalDateTime.now()
                        );
                        log.info("✅ 客户 {} 负责人信息已保留: {}", customer.getUserId(),
                                managerUpdated ? "成功" : "失败");
                    }

                    recycledCount++;
                    log.info("🔄 客户 {} 从组织公海池回流到部门公海池, 负责人: {}",
                            customer.getUserId(), currentManager != null ? currentManager.getUserName() : "无");
                }
            } catch (Exception e) {
                log.error("❌ 回流客户失败: {}", customer.getUserId(), e);
            }
        }

        log.info("✅ 组织公海池客户回流完成: {} 个客户已回流到部门公海池", recycledCount);
    }

    /**
     * 手动触发客户回流任务（经代理调用，与定时任务同样在 wechat 数据源的事务中执行）
     */
    @DataSource("wechat")
    @Transactional(rollbackFor = Exception.class)
    public void manualRecycle() {
        log.info("🔧 手动触发客户回流任务...");
        // This is a call on the same object, so the proxy does not apply autoRecycleCustomers' own
        // annotations; manualRecycle's data source and transaction cover the whole run.
        autoRecycleCustomers();
    }

    /**
     * 获取当前回流配置信息
     */
    public String getRecycleConfigInfo() {
        // This reports the injected values, which are 30 and 30 when neither property is set.
        return String.format("回流配置 - 未分级->组织公海池: %d天, 组织->部门公海池: %d天",
                unclassifiedToOrganizationDays, organizationToDepartmentDays);
    }

    /**
     * 获取回流客户的完整信息（包括负责人信息）
     */
    public List<UserProductCartDTO> getRecycledCustomersWithManagerInfo() {
        log.info("🔍 获取回流客户完整信息（包含负责人信息）");

        // 获取最近24小时回流的客户
        LocalDateTime sinceTime = LocalDateTime.now().minusDays(1);
        // The window is the 24 hours before the call, independent of both recycle thresholds.
        List<UserProductCartDTO> recycledCustomers = supplyUsersMapper.findRecentlyRecycledCustomers(sinceTime);

        // 为每个客户获取负责人信息
        for (UserProductCartDTO customer : recycledCustomers) {
            // Manager lookups only feed the log, and the list is returned exactly as the mapper
            // gave it.
            UsersManagements manager = supplyUsersManagementsMapper.findByUserId(customer.getUserId());
            if (manager != null) {
                log.info("✅ 客户 {} 回流后负责人信息: {}", customer.getUserId(), manager.getUserName());
            }
        }

        log.info("📊 获取到 {} 个回流客户的完整信息", recycledCustomers.size());
        return recycledCustomers;
    }
}
