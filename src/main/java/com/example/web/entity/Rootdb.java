/*
 * Holds one project's name and integer root value; Lombok generates accessors, equality, toString
 * and both constructors.
 */
package com.example.web.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Rootdb {
    private String projectName;  // <project_name>
    private Integer root;      // <root>
}
