/*
 * Lombok row of usermanagements in the wechat source, tying a wechat userId to the managing
 * login's managerId, department, organization and user name.
 */
package com.example.web.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class UsersManagements {
    private Integer id;
    private String userId;
    private String managerId;
    private String managercompany;
    private String managerdepartment;
    private String organization;
    private String role;
    private String root;
    private String userName;
    private String assistant;
    private LocalDateTime created_at;
    private LocalDateTime updated_at;
}
