/*
 * Groups an Enterprise with its Contacts and Managers records so they can be passed or returned as
 * one object. Fields are filled through the three-argument constructor or the setters. The
 * no-argument constructor leaves all three null.
 */
package com.example.web.dto;

import com.example.web.entity.Contacts;
import com.example.web.entity.Enterprise;
import com.example.web.entity.Managers;

public class EnterpriseInfoDTO {
    private Enterprise enterprise;
    private Contacts contacts;
    private Managers managers;

    // 构造函数
    public EnterpriseInfoDTO() {}

    /**
     * Stores the given references as they are, and null arguments are accepted.
     */
    public EnterpriseInfoDTO(Enterprise enterprise, Contacts contacts, Managers managers) {
        this.enterprise = enterprise;
        this.contacts = contacts;
        this.managers = managers;
    }

    // Getters and Setters
    public Enterprise getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Enterprise enterprise) {
        this.enterprise = enterprise;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }

    public Managers getManagers() {
        return managers;
    }

    public void setManagers(Managers managers) {
        this.managers = managers;
    }
}
