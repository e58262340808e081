/*
 * Exposes two endpoints under /supply/pool, both through SupplyCustomerRecycleService: one runs
 * the customer recycle task by hand and one reads its configuration. Each builds a map with a
 * success flag and either a message or the config. It returns 200 on success, or 500 with the
 * exception message when the service throws.
 */
package com.example.web.controller;

import com.example.web.service.SupplyCustomerRecycleService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/supply/pool")
public class SupplyCustomerRecycleController {
        @Autowired
      private SupplyCustomerRecycleService supplycustomerRecycleService;

      @PostMapping("/customers/recycle")
    public ResponseEntity<Map<String, Object>> manualRecycle() {
        Map<String, Object> response = new HashMap<>();
        try {
            supplycustomerRecycleService.manualRecycle();
            
            response.put("success", true);
            response.put("message", "客户回流任务执行成功");
            // The config is read after the recycle has finished. If this read throws, the catch
            // still returns 500, although the recycle has already run.
            response.put("config", supplycustomerRecycleService.getRecycleConfigInfo());
            
            return ResponseEntity.ok(response);
            
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "客户回流任务执行失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }
    
    /**
     * 获取回流配置信息
     */
    @GetMapping("/customers/recycle/config")
    public ResponseEntity<Map<String, Object>> getRecycleConfig() {
        Map<String, Object> response = new HashMap<>();
        try {
            // success is set before the config is fetched. If the fetch throws, the catch
            // overwrites it with false.
            response.put("success", true);
            response.put("config", supplycustomerRecycleService.getRecycleConfigInfo());
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "获取回流配置失败: " + e.getMessage());
            return ResponseEntity.internalServerError().body(response);
        }
    }
    
}
