/*
 * Handles POST /logins by passing the project name, user name and password request parameters to
 * LoginService.authenticate. It logs the outcome to standard output and returns the service's
 * result map unchanged as the response body.
 */
package com.example.web.controller;

import com.example.web.service.LoginService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")   
public class LoginController {
    @Autowired
     private LoginService loginService;
    @PostMapping("/logins")  
    public Map<String, Object> login(@RequestParam String projectName,
                                     @RequestParam String userName,
                                     @RequestParam String password) {
     // 调用service层方法进行用户验证
    System.out.println("=== Controller收到登录请求 ===");
    System.out.println("工位名: " + projectName + ", 用户名: " + userName);
    
    Map<String, Object> result = loginService.authenticate(projectName, userName, password);
    
    System.out.println("成功状态: " + result.get("success"));
    
    // result.get("success") must not be null here, or equals throws. The branch runs only when the
    // value is Boolean true.
    if (result.get("success").equals(true)) {
        System.out.println("权限等级: " + result.get("root"));
        // isSupplySide is tested with Boolean.TRUE.equals, so a missing or null value prints the
        // second label.
        System.out.println("系统类型: " + (Boolean.TRUE.equals(result.get("isSupplySide")) ? "采购端" : "销售端"));
        
        System.out.println("用户信息: " + result.get("user"));
    }
      
     System.out.println(result.get("user"));
     return result;                               
     }                        
}
