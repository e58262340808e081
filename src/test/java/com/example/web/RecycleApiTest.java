/*
 * Seeds three seller users, runs one recycle and checks where each ends up, once through the HTTP
 * endpoint and once by calling the injected service bean directly, and also reads back the
 * settings text.
 */
package com.example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.web.service.SupplyCustomerRecycleService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Supply customer recycle; the test context sets organization-to-department-days to 45. */
class RecycleApiTest extends ApiTestBase {

    @Autowired
    private SupplyCustomerRecycleService recycleService;

    private String level(String userId) throws Exception {
        return value("wechat", "SELECT level FROM users WHERE user_id = '" + userId + "'");
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so both routes fit checkRecycle as a
     * lambda or a method reference.
     */
    interface Run {
        void run() throws Exception;
    }

    /** Inserts the three users of a recycle run and checks where they end up after it. */
    private void checkRecycle(Run run) throws Exception {
        String stale = id("R");
        // Worked cases: unclassified and 40 days old passes the 30-day limit and goes to
        // organization-sea-pools; 1 day old stays; organization-sea-pools at 50 days passes the
        // 45-day limit and goes to department-sea-pools.
        user(stale, phone(), "seller", "unclassified", 40);
        managed(stale, "李四", "采购一部", "组织B", "采购员");
        String fresh = id("R");
        user(fresh, phone(), "seller", "unclassified", 1);
        String pooled = id("R");
        user(pooled, phone(), "seller", "organization-sea-pools", 50);

        run.run();

        assertEquals("organization-sea-pools", level(stale));
        assertEquals("unclassified", level(fresh));
        assertEquals("department-sea-pools", level(pooled));
        assertEquals("李四", value("wechat", "SELECT userName FROM usermanagements WHERE user_id = '" + stale + "'"));
        // managed() set updated_at 40 days back, so a count of 1 here means recycling touched the
        // stale user's management row while keeping its userName.
        assertEquals("1", value("wechat", "SELECT COUNT(*) FROM usermanagements WHERE user_id = '" + stale
                + "' AND updated_at > NOW() - INTERVAL 1 HOUR"));
    }

    @Test
    void recycleNow() throws Exception {
        checkRecycle(() -> {
            Reply r = call("POST", "/supply/pool/customers/recycle", null, null);
            assertEquals(true, r.get("success"));
            assertTrue(r.<String>get("config").contains("30天"));
        });
    }

    @Test
    void recycleSettings() throws Exception {
        String config = get("/supply/pool/customers/recycle/config", null).get("config");

        assertEquals("回流配置 - 未分级->组织公海池: 30天, 组织->部门公海池: 45天", config);
    }

    @Test
    void scheduledRecycleRunsThroughTheBeanInItsTransaction() throws Exception {
        // Calling through the injected bean, not a new instance, keeps any Spring proxy around the
        // method in the call path.
        checkRecycle(recycleService::autoRecycleCustomers);
    }
}
