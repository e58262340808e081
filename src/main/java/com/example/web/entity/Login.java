/*
 * Lombok row of a login account with numeric id and password.
 */
package com.example.web.entity;

import lombok.Data;

@Data
public class Login {
    private Integer id;            // <id>
    private String password;       // <password>，明文
}
