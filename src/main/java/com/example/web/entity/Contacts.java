/*
 * Lombok row of a contacts entry keyed by contact_id, whose id field links the contact to an
 * enterprise; field names mix snake_case and camelCase.
 */
package com.example.web.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class Contacts {
    private String contact_id;
    private String id;             // 企业ID
    private String nickName;
    private String phoneNumber;
    private String wechat;
    private String account;
    private String accountNumber;
    private String bank;
    private String address;
    private LocalDateTime created_at;
    private LocalDateTime updated_at;
}
