/*
 * Exercises the enterprise endpoints by first posting the add form through add(), then checking
 * either the stored rows with value() queries or the JSON replies. Every id and phone comes from
 * the shared sequence, so tests never clash in the databases built once per run and can look up
 * exactly their own rows. Each CsvSource row pairs a base path with the type label that side
 * accepts and the values it is expected to store.
 */
package com.example.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Enterprise customers of the primary data source; each parameterized job runs on the sales and the supply side. */
class EnterpriseApiTest extends ApiTestBase {

    /** Adds an enterprise through the add form and returns its id. */
    private String add(String base, String type, String phone) throws Exception {
        // With a sequence value such as E7 the company becomes 公司E7, the contact 联系人E7 and the
        // wechat wxE7; later tests search and assert on these derived strings.
        String id = id("E");
        Reply r = post(base + "/inputcustomers", "id=" + id + "&company=公司" + id + "&region=广东&level=important&type="
                + type + "&phoneNumber=" + phone + "&nickName=联系人" + id + "&wechat=wx" + id);
        // The reply body is the failure message, so a rejected add shows the server's reason.
        assertEquals(200, r.status(), r.body().toString());
        return id;
    }

    @Test
    void salesHealth() throws Exception {
        assertEquals(true, get("/pool/health", null).get("success"));
    }

    @Test
    void supplyHealth() throws Exception {
        assertEquals(true, get("/supply/pool/health", null).get("success"));
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端,buyer,3", "/supply/pool,供应端,seller,2"})
    void addCustomerWritesEnterpriseContactAndManager(String base, String type, String dbType, String root)
            throws Exception {
        String phone = phone();
        String id = add(base, type, phone);

        assertEquals(dbType, value("primary", "SELECT type FROM enterprise WHERE id = '" + id + "'"));
        assertEquals(phone, value("primary", "SELECT phoneNumber FROM contacts WHERE id = '" + id + "'"));
        // Adding an enterprise also writes a placeholder manager row whose userName is 未分配.
        assertEquals("未分配", value("primary", "SELECT userName FROM managers WHERE id = '" + id + "'"));
        assertEquals(root, value("primary", "SELECT root FROM managers WHERE id = '" + id + "'"));
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端,供应端", "/supply/pool,供应端,客户端"})
    void addCustomerErrors(String base, String type, String otherSideType) throws Exception {
        String phone = phone();
        add(base, type, phone);
        String wechatPhone = phone();
        // The wechat user is a buyer on both sides, so the phone check must cover wechat users
        // whatever their type.
        user(id("U"), wechatPhone, "buyer", "important", 0);

        // Reusing the enterprise phone is rejected with isDuplicate true; the wechat phone, and a
        // fresh phone sent with the other side's type label, are rejected with a plain 400.
        Reply duplicate = post(base + "/inputcustomers", "id=" + id("E") + "&level=important&type=" + type
                + "&phoneNumber=" + phone);
        assertEquals(400, duplicate.status());
        assertEquals(true, duplicate.get("isDuplicate"));
        assertEquals(400, post(base + "/inputcustomers", "id=" + id("E") + "&level=important&type=" + type
                + "&phoneNumber=" + wechatPhone).status());
        assertEquals(400, post(base + "/inputcustomers", "id=" + id("E") + "&level=important&type=" + otherSideType
                + "&phoneNumber=" + phone()).status());
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端", "/supply/pool,供应端"})
    void checkPhoneLooksInBothDataSources(String base, String type) throws Exception {
        String enterprisePhone = phone();
        add(base, type, enterprisePhone);
        String wechatPhone = phone();
        // Here the wechat user is a seller and check-phone still reports it, so the lookup spans
        // both sources.
        user(id("U"), wechatPhone, "seller", "important", 0);

        String path = base + "/customers/check-phone";
        assertEquals(true, get(path, "phoneNumber=" + enterprisePhone).get("isDuplicate"));
        assertEquals(true, get(path, "phoneNumber=" + wechatPhone).get("isDuplicate"));
        assertEquals(false, get(path, "phoneNumber=" + phone()).get("isDuplicate"));
        // A five-digit number gets 400 instead of an isDuplicate answer.
        assertEquals(400, get(path, "phoneNumber=12345").status());
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端", "/supply/pool,供应端"})
    void enterpriseById(String base, String type) throws Exception {
        String phone = phone();
        String id = add(base, type, phone);

        // data holds three nested objects, enterprise, contacts and managers; the placeholder
        // manager shows 未分配 as its company too, and an unknown id gives 404.
        Map<String, Map<String, Object>> data = get(base + "/" + id, null).get("data");
        assertEquals("公司" + id, data.get("enterprise").get("company"));
        assertEquals(phone, data.get("contacts").get("phoneNumber"));
        assertEquals("未分配", data.get("managers").get("managercompany"));
        assertEquals(404, get(base + "/" + id("nope"), null).status());
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端", "/supply/pool,供应端"})
    void searchEnterprises(String base, String type) throws Exception {
        String id = add(base, type, phone());

        List<Map<String, Map<String, Object>>> found = get(base + "/search", "keyword=公司" + id).get("data");
        assertEquals(1, found.size());
        // The reply gives back the label 客户端 or 供应端 as type, not the stored buyer or seller
        // checked in the add test.
        assertEquals(type, found.get(0).get("enterprise").get("type"));
        List<?> all = get(base + "/search", null).get("data");
        // With no keyword the result is only required to hold more than one enterprise.
        assertTrue(all.size() > 1);
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端", "/supply/pool,供应端"})
    void listEnterprises(String base, String type) throws Exception {
        String id = add(base, type, phone());

        List<Map<String, Object>> all = get(base + "/enterprises", null).get("data");
        // Any entry may match, since the list also holds every other test's enterprises.
        assertTrue(all.stream().anyMatch(e -> id.equals(e.get("id")) && type.equals(e.get("type"))));
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端", "/supply/pool,供应端"})
    void contactsOfEnterprise(String base, String type) throws Exception {
        String phone = phone();
        String id = add(base, type, phone);

        List<Map<String, Object>> contacts = get(base + "/" + id + "/contacts", null).get("data");
        assertEquals(1, contacts.size());
        // The single contact carries the phone and the wechat from the add form.
        assertEquals(phone, contacts.get(0).get("phoneNumber"));
        assertEquals("wx" + id, contacts.get(0).get("wechat"));
    }

    @ParameterizedTest
    @CsvSource({"/pool,客户端,3", "/supply/pool,供应端,2"})
    void managersOfEnterprise(String base, String type, String root) throws Exception {
        String id = add(base, type, phone());

        List<Map<String, Object>> managers = get(base + "/" + id + "/managers", null).get("data");
        assertEquals(1, managers.size());
        assertEquals(root, managers.get(0).get("root"));
        // The form sends no assistant, yet the stored manager row reports 无.
        assertEquals("无", managers.get(0).get("assistant"));
    }
}
