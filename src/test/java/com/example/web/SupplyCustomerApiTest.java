/*
 * Exercises the supply-side customer endpoints under /supply/pool against two databases, "wechat"
 * and "primary". Private helpers seed sellers either at a public-sea level or at a private level
 * with a manager row; some tests also create enterprises through the inputcustomers endpoint. Each
 * test then calls the API and checks the HTTP status, the returned data map, or rows read back
 * with SQL. Requests built with SUPPLY act as the supply login, while SALES or a missing token
 * must be refused with 401.
 */
package com.example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Supply-side customers of the wechat data source, seen by 李四 of 采购一部. */
class SupplyCustomerApiTest extends ApiTestBase {

    /** A public-sea seller with one contact and two products. */
    private String publicSeaSeller(String phone) throws Exception {
        String u = id("S");
        user(u, phone, "seller", "company-sea-pools", 5);
        // The contact and product ids are the seller id with C, A or B appended, so later tests
        // can address the rows directly, as in u + "B".
        sql("wechat", "INSERT INTO contacts VALUES ('" + u + "C', '" + u + "', 'wx', 'acc', '001', '农行', '地址', NOW())",
                "INSERT INTO products VALUES ('" + u + "A', '" + u + "', '土鸡蛋', '草鸡', '大', 100, 50.00, '红')",
                "INSERT INTO products VALUES ('" + u + "B', '" + u + "', '洋鸡蛋', '白鸡', '中', 200, 40.00, '黄')");
        return u;
    }

    /** A seller at a private level, managed by the given person. */
    private String privateSeller(String phone, String manager, String department) throws Exception {
        String u = id("S");
        // Unlike the public-sea helper, the "important" level plus a manager row makes visibility
        // depend on who manages the seller and in which department.
        user(u, phone, "seller", "important", 5);
        managed(u, manager, department, "组织B", "采购员");
        return u;
    }

    /**
     * Adds a supply login whose manager row has no organization or role and manages a new enterprise with the
     * phone, and returns its token.
     */
    private String managerWithoutOrganization(String phone) throws Exception {
        String project = id("采购工位");
        String user = id("经理");
        // Creates a fresh login for a new project and pairs it with a rootdb row, so that login()
        // below can issue a token for it.
        sql("primary", "INSERT INTO login (project_name, user_name, password) VALUES ('" + project + "', '" + user
                + "', 'pw')", "INSERT INTO rootdb VALUES ('" + project + "', 2)");
        String enterprise = id("E");
        // The managerId is read as MAX(id) from login, which is the row inserted just above as
        // long as no other login row is added in between.
        post("/supply/pool/inputcustomers", "id=" + enterprise + "&level=important&type=供应端&phoneNumber=" + phone
                + "&managerId=" + value("primary", "SELECT MAX(id) FROM login")
                + "&managercompany=公司A&managerdepartment=采购一部&userName=" + user);
        // Clears organization and role only after the enterprise exists, leaving a manager row
        // that has neither field.
        sql("primary", "UPDATE managers SET organization = NULL, role = NULL WHERE id = '" + enterprise + "'");
        return login(project, user);
    }

    /**
     * The column name is concatenated into the SQL unquoted, so it must be a real column of
     * products; the value comes back as a string, which is why quantities are compared as "250".
     */
    private String product(String productId, String column) throws Exception {
        return value("wechat", "SELECT " + column + " FROM products WHERE product_id = '" + productId + "'");
    }

    @Test
    void customerByIdReturnsPublicSeaSellerWithContactAndProducts() throws Exception {
        String u = publicSeaSeller(phone());

        Map<String, Object> data = get("/supply/pool/customers/" + u, SUPPLY).get("data");

        assertEquals(u, data.get("id"));
        assertEquals("wx", data.get("wechat"));
        // Both products seeded by publicSeaSeller must be attached, not just the first.
        assertEquals(2, ((List<?>) data.get("productItems")).size());
    }

    @Test
    void customerByIdPermissions() throws Exception {
        String own = privateSeller(phone(), "李四", "采购一部");
        String others = privateSeller(phone(), "赵六", "采购二部");
        String buyer = id("S");
        user(buyer, phone(), "buyer", "company-sea-pools", 5);

        assertEquals(200, get("/supply/pool/customers/" + own, SUPPLY).status());
        // A private seller managed in another department is reported as not found rather than
        // forbidden.
        assertEquals(404, get("/supply/pool/customers/" + others, SUPPLY).status());
        // A buyer is hidden even at the public-sea level, so the seller type matters and not only
        // the level.
        assertEquals(404, get("/supply/pool/customers/" + buyer, SUPPLY).status());
        String enterprise = id("E");
        // An enterprise from the primary source whose manager fields match the supply login is
        // found by the same id lookup.
        post("/supply/pool/inputcustomers", "id=" + enterprise + "&level=important&type=供应端&phoneNumber=" + phone()
                + "&managercompany=公司A&managerdepartment=采购一部&organization=组织B&role=采购员&userName=李四");
        assertEquals(enterprise,
                get("/supply/pool/customers/" + enterprise, SUPPLY).<Map<String, Object>>get("data").get("id"));
        assertEquals(404, get("/supply/pool/customers/" + id("nope"), SUPPLY).status());
        assertEquals(401, get("/supply/pool/customers/" + own, SALES).status());
    }

    @Test
    void customerByPhone() throws Exception {
        String phone = phone();
        String own = privateSeller(phone, "李四", "采购一部");
        String othersPhone = phone();
        privateSeller(othersPhone, "赵六", "采购二部");

        Map<String, Object> data = get("/supply/pool/customers/by-phone", SUPPLY + "&phoneNumber=" + phone).get("data");
        assertEquals(own, data.get("id"));
        // Only requires that the lookup does not succeed; the exact refusal code is not fixed
        // here.
        assertNotEquals(200, get("/supply/pool/customers/by-phone", SUPPLY + "&phoneNumber=" + othersPhone).status());
        assertEquals(401, get("/supply/pool/customers/by-phone", "phoneNumber=" + phone).status());
        // the identity parameters alone, without the login's token
        assertEquals(401, call("GET", "/supply/pool/customers/by-phone", SUPPLY + "&phoneNumber=" + phone, null, null)
                .status());
        // a department pool customer whose manager is in another department
        String poolPhone = phone();
        String pool = id("S");
        user(pool, poolPhone, "seller", "department-sea-pools", 5);
        managed(pool, "赵六", "采购二部", "组织C", "采购员");
        // The department-pool level alone does not expose a customer across departments.
        assertEquals(404, get("/supply/pool/customers/by-phone", SUPPLY + "&phoneNumber=" + poolPhone).status());
    }

    @Test
    void updatePublicSeaCustomerWritesSellerContactProductAndManager() throws Exception {
        String phone = phone();
        String u = publicSeaSeller(phone);

        // targetContactId and targetProductItemId choose the contact and product to change, so
        // only product B is renamed while A keeps its name at 123.
        Reply r = call("PUT", "/supply/pool/phone-customers/update", SUPPLY, "{\"phoneNumber\":\"" + phone + "\","
                + "\"nickName\":\"新昵称\",\"type\":\"供应端\",\"level\":\"important\",\"targetContactId\":\"" + u
                + "C\",\"updateContactData\":{\"wechat\":\"wx-new\"},\"targetProductItemId\":\"" + u
                + "B\",\"updateProductItemData\":{\"productName\":\"新洋鸡蛋\",\"quantity\":250}}");

        assertEquals(200, r.status(), r.body().toString());
        assertEquals("新昵称", value("wechat", "SELECT nickName FROM users WHERE user_id = '" + u + "'"));
        assertEquals("wx-new", value("wechat", "SELECT wechat FROM contacts WHERE user_id = '" + u + "'"));
        assertEquals("新洋鸡蛋", product(u + "B", "productName"));
        assertEquals("250", product(u + "B", "quantity"));
        assertEquals("土鸡蛋", product(u + "A", "productName"));
        // The manager row still names the supply login's user after the update.
        assertEquals("李四", value("wechat", "SELECT userName FROM usermanagements WHERE user_id = '" + u + "'"));

        // A body whose type is not 供应端 is rejected with 400.
        assertEquals(400, call("PUT", "/supply/pool/phone-customers/update", SUPPLY,
                "{\"phoneNumber\":\"" + phone + "\",\"type\":\"客户端\"}").status());
    }

    @Test
    void productUpdatesWithoutTargetWriteTheNameIntoTheNameColumn() throws Exception {
        String phone = phone();
        String u = publicSeaSeller(phone);
        // The shared prefix ends with a comma so each call can append its own product fields and
        // close the object.
        String update = "{\"dataSource\":\"wechat\",\"phoneNumber\":\"" + phone + "\",\"type\":\"供应端\",\"level\":\"important\",";

        // With no target id, the first element of productItems is written to product A, name into
        // productName and variety into variety.
        call("PUT", "/supply/pool/customers/update", SUPPLY,
                update + "\"productItems\":[{\"productName\":\"大鹅蛋\",\"variety\":\"白鹅\"}]}");
        assertEquals("大鹅蛋", product(u + "A", "productName"));
        assertEquals("白鹅", product(u + "A", "variety"));

        // Top-level productName and variety also land on product A, and 144 confirms that B is
        // untouched.
        call("PUT", "/supply/pool/customers/update", SUPPLY, update + "\"productName\":\"鸭蛋\",\"variety\":\"麻鸭\"}");
        assertEquals("鸭蛋", product(u + "A", "productName"));
        assertEquals("麻鸭", product(u + "A", "variety"));
        assertEquals("洋鸡蛋", product(u + "B", "productName"));
    }

    @Test
    void updateCustomerInEitherDataSource() throws Exception {
        String phone = phone();
        String u = privateSeller(phone, "李四", "采购一部");
        String enterprise = id("E");
        // This enterprise gets its own fresh phone and no manager fields; the default source
        // addresses it by id rather than by phone.
        post("/supply/pool/inputcustomers", "id=" + enterprise + "&company=旧公司&level=important&type=供应端&phoneNumber="
                + phone());

        assertEquals(200, call("PUT", "/supply/pool/customers/update", SUPPLY, "{\"dataSource\":\"wechat\","
                + "\"phoneNumber\":\"" + phone + "\",\"type\":\"供应端\",\"level\":\"important\",\"nickName\":\"微信新名\"}")
                .status());
        assertEquals("微信新名", value("wechat", "SELECT nickName FROM users WHERE user_id = '" + u + "'"));
        String defaultUpdate = "{\"dataSource\":\"default\",\"id\":\"" + enterprise
                + "\",\"type\":\"供应端\",\"company\":\"新公司\",\"level\":\"important\"}";
        assertEquals(200, call("PUT", "/supply/pool/customers/update", SUPPLY, defaultUpdate).status());
        assertEquals("新公司", value("primary", "SELECT company FROM enterprise WHERE id = '" + enterprise + "'"));
        // The same body sent by the sales login is refused, so the check is on the caller and not
        // on the payload.
        assertEquals(401, call("PUT", "/supply/pool/customers/update", SALES, defaultUpdate).status());
        // Omitting level is accepted and the company is still written.
        assertEquals(200, call("PUT", "/supply/pool/customers/update", SUPPLY, "{\"dataSource\":\"default\",\"id\":\""
                + enterprise + "\",\"type\":\"供应端\",\"company\":\"无等级公司\"}").status());
        assertEquals("无等级公司", value("primary", "SELECT company FROM enterprise WHERE id = '" + enterprise + "'"));

        // An empty dataSource matches neither source and yields 400.
        assertEquals(400, call("PUT", "/supply/pool/customers/update", SUPPLY,
                "{\"dataSource\":\"\",\"id\":\"" + enterprise + "\",\"type\":\"供应端\"}").status());
    }

    @Test
    void myCustomersAreTheVisibleOnes() throws Exception {
        String enterprisePhone = phone();
        post("/supply/pool/inputcustomers", "id=" + id("E") + "&level=important&type=供应端&phoneNumber="
                + enterprisePhone + "&managercompany=公司A&managerdepartment=采购一部&organization=组织B&role=采购员"
                + "&userName=李四");
        String ownPhone = phone();
        privateSeller(ownPhone, "李四", "采购一部");
        String publicPhone = phone();
        publicSeaSeller(publicPhone);
        String othersPhone = phone();
        privateSeller(othersPhone, "赵六", "采购二部");

        // The data map is keyed by phone number, which is why the assertions look up phones rather
        // than ids.
        Map<String, Object> data = get("/supply/pool/customers", SUPPLY).get("data");

        assertTrue(data.containsKey(enterprisePhone));
        assertTrue(data.containsKey(ownPhone));
        assertTrue(data.containsKey(publicPhone));
        // Only the other department's private seller is missing; the public-sea seller appears
        // alongside the login's own customers.
        assertFalse(data.containsKey(othersPhone));
        assertEquals(401, get("/supply/pool/customers", SALES).status());
        // parameters naming another manager do not change who 李四 is
        Map<String, Object> forged = call("GET", "/supply/pool/customers", "userName=赵六&company=公司A"
                + "&department=采购二部&organization=组织B&role=采购员", null, login("采购工位", "李四")).get("data");
        assertFalse(forged.containsKey(othersPhone));
        // a login with no organization or role is not narrowed by those fields
        String unorganizedPhone = phone();
        String unorganized = managerWithoutOrganization(unorganizedPhone);
        // No parameters are sent, so the result rests entirely on the token of the login whose
        // manager row lacks organization and role.
        assertTrue(call("GET", "/supply/pool/customers", null, null, unorganized).<Map<String, Object>>get("data")
                .containsKey(unorganizedPhone));
    }

    @Test
    void allCustomersAreNotFiltered() throws Exception {
        String othersPhone = phone();
        privateSeller(othersPhone, "赵六", "采购二部");
        String buyerPhone = phone();
        // An "important" buyer is seeded to show that the unfiltered list still keeps out
        // non-sellers.
        user(id("S"), buyerPhone, "buyer", "important", 5);

        Map<String, Object> data = get("/supply/pool/all-customers", SUPPLY).get("data");
        // Without any parameters or token the endpoint refuses, even though it applies no manager
        // filter.
        assertEquals(401, get("/supply/pool/all-customers", null).status());

        // A private seller of another department appears here, unlike in the filtered list.
        assertTrue(data.containsKey(othersPhone));
        assertFalse(data.containsKey(buyerPhone));
    }
}
