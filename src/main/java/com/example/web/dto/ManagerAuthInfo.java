/*
 * Holds one manager's id, company, department, organization, role, user name and assistant as
 * seven String fields. Lombok @Data adds equals, hashCode and toString over all fields. The
 * getters and setters are written out by hand, so Lombok does not generate its own for these
 * names. The only constructor takes all seven values, so there is no no-argument constructor.
 */
package com.example.web.dto;

import lombok.Data;

@Data
public class ManagerAuthInfo {
    private String managerId;
    private String managercompany;      // 所属公司
    private String managerdepartment;     // 所属部门
    private String organization;
    private String role;               
    private String userName;            // 用户姓名
    private String assistant;

    /**
     * All arguments are positional Strings, so swapping two of them, such as company and
     * department, still compiles. Call sites must keep this order.
     */
    public ManagerAuthInfo(String managerId, String managercompany, String managerdepartment, 
                         String organization, String role, String userName, String assistant) {
        this.managerId = managerId;
        this.managercompany = managercompany;
        this.managerdepartment = managerdepartment;
        this.organization = organization;
        this.role = role;
        this.userName = userName;
        this.assistant = assistant;
    }

    // Getters and Setters
     public String getManagerId() { return managerId; }
    public void setManagerId(String managerId) { this.managerId = managerId; }
    
    public String getManagercompany() { return managercompany; }
    public void setManagercompany(String managercompany) { this.managercompany = managercompany; }
    
    public String getManagerdepartment() { return managerdepartment; }
    public void setManagerdepartment(String managerdepartment) { this.managerdepartment = managerdepartment; }
    
    public String getOrganization() { return organization; }
    public void setOrganization(String organization) { this.organization = organization; }
    
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    
    public String getAssistant() { return assistant; }
    public void setAssistant(String assistant) { this.assistant = assistant; }
}
