/*
 * Lombok row of an enterprise; the tests show type stored as buyer or seller.
 */
package com.example.web.entity;

import lombok.Data;

@Data
public class Enterprise {
    private String id;
    private String company;
    private String region;
    private String level;
    private String type;
    private String demand;
    private String spec;
}
