/*
 * Posts login forms to /logins and checks the reply fields. account() inserts a login row directly
 * and reads its id back, and the rootdb and manager rows each test adds reference that project
 * name and id; project names end in L so they never collide with the base class's seeded projects.
 * OutputCaptureExtension hands the first test the captured console output, letting it check the
 * token never appears there.
 */
package com.example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class LoginApiTest extends ApiTestBase {

    private Reply login(String project, String user, String password) throws Exception {
        return post("/logins", "projectName=" + project + "&userName=" + user + "&password=" + password);
    }

    /** Adds a login row and returns its id. */
    private String account(String project, String user, String password) throws Exception {
        sql("primary", "INSERT INTO login (project_name, user_name, password) VALUES ('" + project + "', '" + user
                + "', '" + password + "')");
        // The highest id is the row just inserted as long as logins are added one at a time.
        return value("primary", "SELECT MAX(id) FROM login");
    }

    @Test
    void salesLoginTakesTheManagerFromManagers(CapturedOutput output) throws Exception {
        String user = id("销售");
        String loginId = account("销售工位L", user, "pw");
        // Root 3 comes from rootdb, and the managers row whose managerId is the new login's id
        // supplies the department, so the reply reports fromManagersTable true.
        sql("primary", "INSERT INTO rootdb VALUES ('销售工位L', 3)",
                "INSERT INTO managers (id, managerId, managercompany, managerdepartment, userName, updated_at)"
                        + " VALUES ('E', '" + loginId + "', '公司A', '销售一部', '" + user + "', NOW())");

        Reply r = login("销售工位L", user, "pw");

        assertEquals(true, r.get("success"));
        String token = r.get("token");
        assertNotNull(token);
        // The token must not contain the user name and must not be printed to standard output.
        assertFalse(token.contains(user), token);
        assertFalse(output.getOut().contains(token));
        assertEquals(3, (Integer) r.get("root"));
        assertEquals(false, r.get("isSupplySide"));
        assertEquals(true, r.get("fromManagersTable"));
        assertEquals("销售一部", ((Map<?, ?>) r.get("authInfo")).get("department"));
        assertEquals(user, ((Map<?, ?>) r.get("user")).get("userName"));
    }

    @Test
    void supplyLoginReadsTheSupplyTables() throws Exception {
        String user = id("采购");
        String loginId = account("supply工位L", user, "pw");
        sql("primary", "INSERT INTO rootdb VALUES ('supply工位L', 2)");
        // This login's manager row exists only in wechat usermanagements, under project root 2;
        // the reply must mark it supply side and take its department from that row.
        sql("wechat", "INSERT INTO usermanagements (user_id, managerId, managercompany, managerdepartment, userName)"
                + " VALUES ('U', '" + loginId + "', '公司A', '采购一部', '" + user + "')");

        Reply r = login("supply工位L", user, "pw");

        assertEquals(true, r.get("success"));
        assertEquals(true, r.get("isSupplySide"));
        assertEquals(false, r.get("fromManagersTable"));
        assertEquals("采购一部", ((Map<?, ?>) r.get("authInfo")).get("department"));
    }

    @Test
    void loginErrors() throws Exception {
        String user = id("用户");
        account("错误工位L", user, "pw");

        // errorType tells a wrong password (password) from an unknown user name (user).
        assertEquals("password", login("错误工位L", user, "wrong").get("errorType"));
        assertEquals("user", login("错误工位L", "nobody", "pw").get("errorType"));
        // no rootdb row for the project
        assertEquals(false, login("错误工位L", user, "pw").get("success"));
        // a rootdb row, but no manager row in managers or usermanagements
        sql("primary", "INSERT INTO rootdb VALUES ('错误工位L', 3)");
        // This failure carries no errorType, unlike the two credential errors above.
        Reply r = login("错误工位L", user, "pw");
        assertEquals(false, r.get("success"));
        assertFalse(r.body().containsKey("errorType"));
    }
}
