/*
 * Lombok-generated bean carrying one customer from either source, flattened to a single record
 * plus lists of contacts, cart items and products, and also used as the request body of update
 * calls. For an update, a target id picks one row among the lists and the matching update object
 * carries its new values.
 */
package com.example.web.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

// 前端统一客户对象：默认数据源（企业）与 wechat 数据源（微信用户）共用
@Data
public class UnifiedCustomerDTO {
    private String id;
    /**
     * Tests send wechat or default here to pick the source on update, and list replies report
     * mixed when one phone number matches rows in both sources.
     */
    private String dataSource;
    private String phoneNumber;
    private String nickName;
    private String company;
    private String region;
    private String level;
    private String type;
    private String demand;
    private String spec;
    private String wechat;
    private String account;
    private String accountNumber;
    private String bank;
    private String address;
    private String managerId;
    private String managercompany;
    private String managerdepartment;
    private String organization;
    private String role;
    private String userName;
    private String assistant;
    private String productName;
    private String variety;
    private String specification;
    private Integer quantity;
    private BigDecimal grossWeight;
    private String yolk;
    private LocalDateTime created_at;
    private LocalDateTime updated_at;
    private Object[] customDetails;
    private List<ContactInfo> contacts;
    private List<CartItem> cartItems;
    private List<ProductItem> productItems;
    /**
     * Only the contact, cart item or product with this id is changed; the tests show a sibling
     * cart item keeping its old values.
     */
    private String targetContactId;
    private String targetCartItemId;
    private String targetProductItemId;
    private ContactInfo updateContactData;
    private CartItem updateCartItemData;
    private ProductItem updateProductItemData;

    @Data
    public static class ContactInfo {
        private String contactId;
        private String wechat;
        private String account;
        private String accountNumber;
        private String bank;
        private String address;
    }

    @Data
    public static class CartItem {
        private String cartItemId;
        private String productId;
        private String productName;
        private String specification;
        private Integer quantity;
        private BigDecimal grossWeight;
        private String yolk;
    }

    @Data
    public static class ProductItem {
        private String productId;
        private String productName;
        private String variety;
        private String specification;
        private Integer quantity;
        private BigDecimal grossWeight;
        private String yolk;
    }
}
