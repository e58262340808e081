package com.example.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the application on a random port against the test databases pool_primary_test and
 * pool_wechat_test, which are recreated once per run from the shipped schema.sql.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.primary.jdbc-url=" + ApiTestBase.SERVER + "pool_primary_test",
        "spring.datasource.wechat.jdbc-url=" + ApiTestBase.SERVER + "pool_wechat_test",
        "app.recycle.organization-to-department-days=45"})
public abstract class ApiTestBase {

    static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    /** The identity parameters of the logins 张三 (销售工位) and 李四 (采购工位), password pw, made once per run. */
    static final String SALES = "userName=张三&company=公司A&department=销售一部&organization=组织A&role=销售员&managerId=1";
    static final String SUPPLY = "userName=李四&company=公司A&department=采购一部&organization=组织B&role=采购员&managerId=2";
    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            String schema = Files.readString(Path.of("src/main/resources/schema.sql"))
                    .replace("pool_primary", "pool_primary_test").replace("pool_wechat", "pool_wechat_test");
            try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS pool_primary_test");
                s.execute("DROP DATABASE IF EXISTS pool_wechat_test");
                for (String sql : schema.split(";")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
                        s.execute(sql);
                    }
                }
                // login ids 1 and 2 are the managerId of SALES and SUPPLY
                s.execute("INSERT INTO pool_primary_test.login (project_name, user_name, password) VALUES"
                        + " ('销售工位', '张三', 'pw'), ('采购工位', '李四', 'pw')");
                s.execute("INSERT INTO pool_primary_test.rootdb VALUES ('销售工位', 3), ('采购工位', 2)");
                s.execute("INSERT INTO pool_wechat_test.usermanagements (user_id, managerId, managercompany,"
                        + " managerdepartment, organization, role, userName) VALUES"
                        + " ('LOGIN1', '1', '公司A', '销售一部', '组织A', '销售员', '张三'),"
                        + " ('LOGIN2', '2', '公司A', '采购一部', '组织B', '采购员', '李四')");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final AtomicLong SEQ = new AtomicLong();

    /** A fresh 11-digit mobile number. */
    static String phone() {
        return String.valueOf(15000000000L + SEQ.incrementAndGet());
    }

    /** A fresh id with the given prefix. */
    static String id(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    /** Inserts a wechat user with the given type and level, last updated the given number of days ago. */
    static void user(String userId, String phone, String type, String level, int daysAgo) throws Exception {
        sql("wechat", "INSERT INTO users (user_id, phoneNumber, nickName, type, level, company, created_at, updated_at)"
                + " VALUES ('" + userId + "', '" + phone + "', '昵称', '" + type + "', '" + level + "', '公司',"
                + " NOW() - INTERVAL 60 DAY, NOW() - INTERVAL " + daysAgo + " DAY)");
    }

    /** Inserts the usermanagements row of a user, managed by userName in the given department and organization. */
    static void managed(String userId, String userName, String department, String organization, String role)
            throws Exception {
        sql("wechat", "INSERT INTO usermanagements (user_id, managerId, managercompany, managerdepartment,"
                + " organization, role, root, userName, assistant, created_at, updated_at) VALUES ('" + userId
                + "', '1', '公司A', '" + department + "', '" + organization + "', '" + role + "', '3', '" + userName
                + "', '', NOW() - INTERVAL 40 DAY, NOW() - INTERVAL 40 DAY)");
    }

    @LocalServerPort
    int port;

    /** Runs statements in pool_primary_test or pool_wechat_test. */
    static void sql(String db, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + "pool_" + db + "_test", "root", "");
             Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    static String value(String db, String query) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + "pool_" + db + "_test", "root", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    record Reply(int status, Map<String, Object> body) {
        @SuppressWarnings("unchecked")
        <T> T get(String key) {
            return (T) body.get(key);
        }
    }

    static String encode(String query) {
        StringBuilder q = new StringBuilder();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[0], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(kv[1], StandardCharsets.UTF_8));
        }
        return q.toString();
    }

    /** Logs in with password pw and returns the token. */
    String login(String project, String userName) throws Exception {
        return post("/logins", "projectName=" + project + "&userName=" + userName + "&password=pw").get("token");
    }

    /** Sends a request as the login whose identity the query starts with (SALES or SUPPLY), else with no login. */
    Reply call(String method, String path, String query, String json) throws Exception {
        boolean sales = query != null && query.startsWith(SALES);
        boolean supply = query != null && query.startsWith(SUPPLY);
        return call(method, path, query, json, sales ? login("销售工位", "张三") : supply ? login("采购工位", "李四") : null);
    }

    /** Sends a request with the token, if any; the query is given unencoded as k=v&amp;k=v. */
    Reply call(String method, String path, String query, String json, String token) throws Exception {
        String url = "http://127.0.0.1:" + port + path + (query == null ? "" : "?" + encode(query));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        if (json != null) {
            b.header("Content-Type", "application/json");
        }
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return send(b);
    }

    /** Posts the fields as an HTML form. */
    Reply post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(encode(form))));
    }

    private static Reply send(HttpRequest.Builder b) throws Exception {
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        @SuppressWarnings("unchecked")
        Map<String, Object> body = r.body().isBlank() ? Map.of() : JSON.readValue(r.body(), Map.class);
        return new Reply(r.statusCode(), body);
    }

    Reply get(String path, String query) throws Exception {
        return call("GET", path, query, null);
    }
}
