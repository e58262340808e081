/*
 * Checks what 张三 of the sales side sees and may change among wechat buyers and primary
 * enterprises. Helpers build buyers in the public sea or at a private level under a named manager,
 * and each request starts its query with SALES so that call() attaches 张三's token; queries without
 * that prefix go out with no token. The assertions pin the visibility rules: own and public-sea
 * buyers are visible, other managers' buyers and sellers are answered as not found, and updates
 * and the merged list write or read both sources.
 */
package com.example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Sales-side customers of the wechat data source, seen by 张三 of 销售一部. */
class SalesCustomerApiTest extends ApiTestBase {

    /** A public-sea buyer with one contact and two cart items. */
    private String publicSeaBuyer(String phone) throws Exception {
        String u = id("U");
        user(u, phone, "buyer", "company-sea-pools", 5);
        // The INSERTs list no columns, so their values follow the column order of the shipped
        // schema; child ids are the user id plus C, A or B so later asserts can address each row.
        sql("wechat", "INSERT INTO contacts VALUES ('" + u + "C', '" + u + "', 'wx', 'acc', '001', '工行', '地址', NOW())",
                "INSERT INTO cart_items VALUES ('" + u + "A', '" + u + "', 'P1', '鸡蛋', '大', 10, 12.50, '红')",
                "INSERT INTO cart_items VALUES ('" + u + "B', '" + u + "', 'P2', '鸭蛋', '中', 5, 8.00, '黄')");
        return u;
    }

    /** A buyer at a private level, managed by the given person. */
    private String privateBuyer(String phone, String manager, String department) throws Exception {
        String u = id("U");
        user(u, phone, "buyer", "important", 5);
        // Unlike publicSeaBuyer, this one gets a usermanagements row naming the manager and
        // department.
        managed(u, manager, department, "组织A", "销售员");
        return u;
    }

    @Test
    void customerByIdReturnsPublicSeaBuyerWithContactAndCartItems() throws Exception {
        String u = publicSeaBuyer(phone());

        // The reply flattens the contact into top-level fields, so wechat is read from data
        // itself, while cart items stay a list of two.
        Map<String, Object> data = get("/pool/customers/" + u, SALES).get("data");

        assertEquals(u, data.get("id"));
        assertEquals("wx", data.get("wechat"));
        assertEquals(2, ((List<?>) data.get("cartItems")).size());
    }

    @Test
    void customerByIdPermissions() throws Exception {
        String own = privateBuyer(phone(), "张三", "销售一部");
        String others = privateBuyer(phone(), "王五", "销售二部");
        String seller = id("U");
        user(seller, phone(), "seller", "company-sea-pools", 5);

        assertEquals(200, get("/pool/customers/" + own, SALES).status());
        // Another department's buyer and a seller both come back as 404 rather than a permission
        // error.
        assertEquals(404, get("/pool/customers/" + others, SALES).status());
        assertEquals(404, get("/pool/customers/" + seller, SALES).status());
        String enterprise = id("E");
        // The same by-id path also reaches an enterprise in the primary source when its manager
        // fields name 张三.
        post("/pool/inputcustomers", "id=" + enterprise + "&level=important&type=客户端&phoneNumber=" + phone()
                + "&managercompany=公司A&managerdepartment=销售一部&organization=组织A&role=销售员&userName=张三");
        assertEquals(enterprise, get("/pool/customers/" + enterprise, SALES).<Map<String, Object>>get("data").get("id"));
        assertEquals(404, get("/pool/customers/" + id("nope"), SALES).status());
        // Identity parameters that do not start with SALES send no token, so this request is
        // refused with 401.
        assertEquals(401, get("/pool/customers/" + own, "userName=张三&company=公司A&department=采购一部").status());
        String unleveled = privateBuyer(phone(), "张三", "销售一部");
        // A buyer with a null level is still returned to its own manager.
        sql("wechat", "UPDATE users SET level = NULL WHERE user_id = '" + unleveled + "'");
        assertEquals(200, get("/pool/customers/" + unleveled, SALES).status());
    }

    @Test
    void customerByPhone() throws Exception {
        String phone = phone();
        String own = privateBuyer(phone, "张三", "销售一部");
        sql("wechat", "INSERT INTO contacts VALUES ('" + own + "C', '" + own + "', 'u2wx', 'acc', '002', '农行', '南京', NOW())",
                "INSERT INTO cart_items VALUES ('" + own + "A', '" + own + "', 'P1', '鸭蛋', '中', 20, 8.00, '黄')");
        String othersPhone = phone();
        privateBuyer(othersPhone, "王五", "销售二部");

        Map<String, Object> data = get("/pool/customers/by-phone", SALES + "&phoneNumber=" + phone).get("data");
        assertEquals(own, data.get("id"));
        assertEquals("u2wx", data.get("wechat"));
        // The first cart item is the one inserted above, so its product name is 鸭蛋.
        assertEquals("鸭蛋", ((Map<?, ?>) ((List<?>) data.get("cartItems")).get(0)).get("productName"));
        // The exact status for another manager's phone is not fixed, only that it is not a
        // success.
        assertNotEquals(200, get("/pool/customers/by-phone", SALES + "&phoneNumber=" + othersPhone).status());
        assertEquals(401, get("/pool/customers/by-phone", "phoneNumber=" + phone).status());
        // the identity parameters alone, without the login's token
        assertEquals(401, call("GET", "/pool/customers/by-phone", SALES + "&phoneNumber=" + phone, null, null).status());
    }

    @Test
    void updatePublicSeaCustomerWritesUserContactCartItemAndManager() throws Exception {
        String phone = phone();
        String u = publicSeaBuyer(phone);

        // The update targets contact uC and cart item uB of a public-sea buyer; afterwards only
        // those rows change, and a usermanagements row naming 张三 appears although publicSeaBuyer
        // never created one.
        Reply r = call("PUT", "/pool/phone-customers/update", SALES, "{\"phoneNumber\":\"" + phone + "\","
                + "\"nickName\":\"新昵称\",\"type\":\"客户端\",\"level\":\"important\",\"targetContactId\":\"" + u
                + "C\",\"updateContactData\":{\"wechat\":\"wx-new\"},\"targetCartItemId\":\"" + u
                + "B\",\"updateCartItemData\":{\"productName\":\"咸鸭蛋\",\"quantity\":7}}");

        assertEquals(200, r.status(), r.body().toString());
        assertEquals("新昵称", value("wechat", "SELECT nickName FROM users WHERE user_id = '" + u + "'"));
        assertEquals("important", value("wechat", "SELECT level FROM users WHERE user_id = '" + u + "'"));
        assertEquals("wx-new", value("wechat", "SELECT wechat FROM contacts WHERE user_id = '" + u + "'"));
        assertEquals("咸鸭蛋", value("wechat", "SELECT productName FROM cart_items WHERE cart_item_id = '" + u + "B'"));
        assertEquals("鸡蛋", value("wechat", "SELECT productName FROM cart_items WHERE cart_item_id = '" + u + "A'"));
        assertEquals("张三", value("wechat", "SELECT userName FROM usermanagements WHERE user_id = '" + u + "'"));

        // The sales path rejects the supply label 供应端 with 400.
        assertEquals(400, call("PUT", "/pool/phone-customers/update", SALES,
                "{\"phoneNumber\":\"" + phone + "\",\"type\":\"供应端\"}").status());
    }

    @Test
    void updateCustomerInEitherDataSource() throws Exception {
        String phone = phone();
        String u = privateBuyer(phone, "张三", "销售一部");
        String enterprise = id("E");
        post("/pool/inputcustomers", "id=" + enterprise + "&company=旧公司&level=important&type=客户端&phoneNumber="
                + phone());

        // dataSource wechat picks the wechat user by phone number, while default picks the
        // enterprise by id in the primary source.
        assertEquals(200, call("PUT", "/pool/customers/update", SALES, "{\"dataSource\":\"wechat\",\"phoneNumber\":\""
                + phone + "\",\"type\":\"客户端\",\"nickName\":\"微信新名\"}").status());
        assertEquals("微信新名", value("wechat", "SELECT nickName FROM users WHERE user_id = '" + u + "'"));
        assertEquals(200, call("PUT", "/pool/customers/update", SALES, "{\"dataSource\":\"default\",\"id\":\""
                + enterprise + "\",\"type\":\"客户端\",\"company\":\"新公司\",\"level\":\"important\"}").status());
        assertEquals("新公司", value("primary", "SELECT company FROM enterprise WHERE id = '" + enterprise + "'"));

        // An empty dataSource and an unknown enterprise id both give 400.
        assertEquals(400, call("PUT", "/pool/customers/update", SALES,
                "{\"dataSource\":\"\",\"id\":\"" + enterprise + "\",\"type\":\"客户端\"}").status());
        assertEquals(400, call("PUT", "/pool/customers/update", SALES,
                "{\"dataSource\":\"default\",\"id\":\"" + id("nope") + "\",\"type\":\"客户端\"}").status());
    }

    @Test
    void myCustomersAreTheVisibleOnesMergedByPhone() throws Exception {
        String shared = phone();
        String enterprise = id("E");
        // The enterprise and a private buyer share one phone, so the list holds one merged entry
        // for it.
        post("/pool/inputcustomers", "id=" + enterprise + "&company=我的企业&level=important&type=客户端&phoneNumber="
                + shared + "&managercompany=公司A&managerdepartment=销售一部&organization=组织A&role=销售员&userName=张三");
        privateBuyer(shared, "张三", "销售一部");
        String ownPhone = phone();
        privateBuyer(ownPhone, "张三", "销售一部");
        String publicPhone = phone();
        publicSeaBuyer(publicPhone);
        String othersPhone = phone();
        privateBuyer(othersPhone, "王五", "销售二部");

        Reply r = get("/pool/customers", SALES);
        Map<String, Map<String, Object>> data = r.get("data");

        // data is keyed by phone number; the merged entry keeps the enterprise id and reports
        // dataSource mixed.
        assertEquals(enterprise, data.get(shared).get("id"));
        assertEquals("mixed", data.get(shared).get("dataSource"));
        assertTrue((Integer) r.get("updateCount") >= 1);
        assertTrue(data.containsKey(ownPhone));
        assertTrue(data.containsKey(publicPhone));
        assertFalse(data.containsKey(othersPhone));
        // The query lacks the full SALES prefix, so no token is sent and the list is refused.
        assertEquals(401, get("/pool/customers", "userName=张三&company=公司A").status());
        // parameters naming another manager do not change who 张三 is
        Map<String, Object> forged = call("GET", "/pool/customers", "userName=王五&company=公司A&department=销售二部"
                + "&organization=组织A&role=销售员", null, login("销售工位", "张三")).get("data");
        assertFalse(forged.containsKey(othersPhone));
    }

    @Test
    void allCustomersAreNotFiltered() throws Exception {
        String othersPhone = phone();
        privateBuyer(othersPhone, "王五", "销售二部");
        String sellerPhone = phone();
        user(id("U"), sellerPhone, "seller", "important", 5);
        String enterprisePhone = phone();
        post("/pool/inputcustomers", "id=" + id("E") + "&level=important&type=客户端&phoneNumber=" + enterprisePhone);

        // Unlike /pool/customers, this list includes other managers' buyers and unmanaged
        // enterprises, but still leaves out sellers.
        Map<String, Object> data = get("/pool/all-customers", SALES).get("data");
        // The unfiltered list still needs a login.
        assertEquals(401, get("/pool/all-customers", null).status());

        assertTrue(data.containsKey(othersPhone));
        assertTrue(data.containsKey(enterprisePhone));
        assertFalse(data.containsKey(sellerPhone));
    }
}
