/*
 * Lombok bean of one wechat user row with its child contacts, cart items and products, each child
 * list holding plain nested value objects.
 */
package com.example.web.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// 微信小程序用户（users 表）及其联系人、购物车、商品
@Data
public class UserProductCartDTO {
    private String userId;
    private String phoneNumber;
    private String nickName;
    private String type;
    private String level;
    private String company;
    private String region;
    private String demand;
    private String spec;
    private LocalDateTime created_at;
    private LocalDateTime updated_at;
    private List<UsersContacts> usersContacts;
    private List<CartItem> cartItems;
    private List<ProductInfo> products;

    @Data
    public static class ProductInfo {
        private String productId;
        private String sellerId;
        private String productName;
        private String variety;
        private String specification;
        private Integer quantity;
        private BigDecimal grossWeight;
        private String yolk;
    }

    @Data
    public static class CartItem {
        /**
         * Same fields as UnifiedCustomerDTO.CartItem but a separate type, so values have to be
         * copied field by field between the two.
         */
        private String cartItemId;
        private String productId;
        private String productName;
        private String specification;
        private Integer quantity;
        private BigDecimal grossWeight;
        private String yolk;
    }

    @Data
    @NoArgsConstructor
    public static class UsersContacts {
        private String contactId;
        private String wechat;
        private String account;
        private String accountNumber;
        private String bank;
        private String address;

        /**
         * Leaves contactId null, so a contact built this way has no id until one is set.
         */
        public UsersContacts(String wechat, String account, String accountNumber, String bank, String address) {
            this.wechat = wechat;
            this.account = account;
            this.accountNumber = accountNumber;
            this.bank = bank;
            this.address = address;
        }
    }
}
