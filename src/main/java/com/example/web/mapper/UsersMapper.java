/*
 * Declares the MyBatis data access for users kept under the wechat data source: reading user
 * profiles, seller products, buyer cart items and contacts; updating those rows one field set at a
 * time or by a specific entry ID; and selecting customers by age cutoff, recycle time or manager
 * permission. MyBatis builds the implementation at runtime. Only updateCustomerLevel carries its
 * SQL inline, and each other method is bound to the mapped statement with its own name. Every
 * @Param name is the key the SQL uses for that argument, so renaming one breaks the statement, not
 * the Java call. Contact and cart rows, including those from the batch lookups by a list of user
 * IDs, land in the nested ContactInfo and CartItem beans.
 */
package com.example.web.mapper;

import com.example.web.annotation.DataSource;
import com.example.web.dto.ManagerAuthInfo;
import com.example.web.dto.UserProductCartDTO;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

@Mapper
@DataSource("wechat") // 指定使用wechat数据源
public interface UsersMapper {

    /**
     * 获取用户基本信息
     */
    UserProductCartDTO getUserBasicInfo(@Param("userId") String userId);

    /**
     * 获取卖家的商品列表
     */
    List<UserProductCartDTO.ProductInfo> getSellerProducts(@Param("sellerId") String sellerId);
    
    /**
     * 获取买家的购物车商品列表
     */
    List<UserProductCartDTO.CartItem> getBuyerCartItems(@Param("userId") String userId);
    
    /**
     * 获取所有用户基本信息
     */
    List<UserProductCartDTO> getAllUserBasicInfo();

    /**
     * 通过电话号码查询用户基本信息
     */
    UserProductCartDTO selectByPhone(@Param("phoneNumber") String phoneNumber);
    
    /**
     * 更新商品信息
     */
    int updateProduct(@Param("sellerId") String sellerId, 
                     @Param("productId") String productId, 
                     @Param("product") UserProductCartDTO.ProductInfo product);
    
    /**
     * 根据电话号码更新用户信息
     */
    int updateByPhone(UserProductCartDTO userProductCart);
    
    /**
     * 通过卖家ID更新商品信息
     */
    int updateProductBySellerId(@Param("sellerId") String sellerId, 
                               @Param("productName") String productName,
                               @Param("variety") String variety, 
                               @Param("specification") String specification, 
                               @Param("quantity") Integer quantity, 
                               @Param("grossWeight") BigDecimal grossWeight, 
                               @Param("yolk") String yolk);
    
    /**
     * 通过买家ID更新购物车商品信息
     */
    int updateCartItemByBuyerId(@Param("buyerId") String buyerId, 
                               @Param("productId") String productId, 
                               @Param("productName") String productName, 
                               @Param("specification") String specification, 
                               @Param("quantity") Integer quantity, 
                               @Param("grossWeight") BigDecimal grossWeight, 
                               @Param("yolk") String yolk);

    /**
     * 更新用户默认联系人信息
     */
    int updateContactsByUserId(@Param("userId") String userId, 
                              @Param("wechat") String wechat, 
                              @Param("account") String account, 
                              @Param("accountNumber") String accountNumber, 
                              @Param("bank") String bank, 
                              @Param("address") String address);
    
    /**
     * 获取用户的联系人列表
     */
    List<UserProductCartDTO.UsersContacts> getUserContacts(@Param("userId") String userId);
    
    /**
     * 更新或新增联系人信息
     */
    int updateOrInsertContact(@Param("userId") String userId, 
                             @Param("contactId") String contactId, 
                             @Param("wechat") String wechat, 
                             @Param("account") String account, 
                             @Param("accountNumber") String accountNumber, 
                             @Param("bank") String bank, 
                             @Param("address") String address);
    
    /**
     * 更新或新增购物车条目
     */
    int updateOrInsertCartItem(@Param("userId") String userId,
                              @Param("cartItemId") String cartItemId,
                              @Param("productId") String productId,
                              @Param("productName") String productName,
                              @Param("specification") String specification,
                              @Param("quantity") Integer quantity,
                              @Param("grossWeight") BigDecimal grossWeight,
                              @Param("yolk") String yolk);
    
    /**
     * 更新或新增指定的联系人信息
     */
    int updateSpecificContact(@Param("userId") String userId,
                             @Param("contactId") String contactId,
                             @Param("wechat") String wechat,
                             @Param("account") String account,
                             @Param("accountNumber") String accountNumber,
                             @Param("bank") String bank,
                             @Param("address") String address);
    
    /**
     * 更新或新增指定的购物车条目
     */
    int updateSpecificCartItem(@Param("userId") String userId,
                              @Param("cartItemId") String cartItemId,
                              @Param("productId") String productId,
                              @Param("productName") String productName,
                              @Param("specification") String specification,
                              @Param("quantity") Integer quantity,
                              @Param("grossWeight") BigDecimal grossWeight,
                              @Param("yolk") String yolk);

    /**
     * 获取用户的所有联系人信息
     */
    List<ContactInfo> getUserAllContacts(@Param("userId") String userId);
    
    /**
     * 获取用户的所有购物车信息
     */
    List<CartItem> getUserAllCartItems(@Param("userId") String userId);
    
    /**
     * 通用的商品更新方法（使用productId）
     */
    int updateProductByProductId(@Param("productId") String productId,
                                @Param("productName") String productName,
                                @Param("variety") String variety,
                                @Param("specification") String specification,
                                @Param("quantity") Integer quantity,
                                @Param("grossWeight") BigDecimal grossWeight,
                                @Param("yolk") String yolk);

    /**
     * 联系人信息DTO
     */
    public static class ContactInfo {
        /**
         * Identifies one contact of a user. updateOrInsertContact and updateSpecificContact take
         * it together with userId, so the pair picks the entry being written.
         */
        private String contactId;
        /**
         * Each row carries its owner because getUserContactsByUserIds returns the contacts of many
         * users in one flat list, and the caller can only group them back per user by this field.
         */
        private String userId;
        /**
         * wechat, account, accountNumber, bank and address match the parameters of
         * updateContactsByUserId and updateSpecificContact one to one. A ContactInfo that has been
         * read can therefore be written back field by field.
         */
        private String wechat;
        private String account;
        private String accountNumber;
        private String bank;
        /**
         * Stored as one String. The updates here pass it as a whole, never split into parts.
         */
        private String address;
        
        // getters and setters
        public String getContactId() { return contactId; }
        /**
         * MyBatis can fill the bean through these setters when mapping result columns. No setter
         * checks its input, so a null column stays null in the bean.
         */
        public void setContactId(String contactId) { this.contactId = contactId; }
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        public String getWechat() { return wechat; }
        public void setWechat(String wechat) { this.wechat = wechat; }
        public String getAccount() { return account; }
        public void setAccount(String account) { this.account = account; }
        public String getAccountNumber() { return accountNumber; }
        public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
        public String getBank() { return bank; }
        public void setBank(String bank) { this.bank = bank; }
        public String getAddress() { return address; }
        /**
         * Like every accessor in this class, it stores and returns the reference as given, with no
         * copy or trimming.
         */
        public void setAddress(String address) { this.address = address; }
    }
    
    /**
     * 购物车商品DTO
     */
    public static class CartItem {
        /**
         * Identifies one cart entry. updateOrInsertCartItem and updateSpecificCartItem take it
         * together with userId to choose the entry being written.
         */
        private String cartItemId;
        /**
         * Kept on each row so the mixed list from getCartItemsByUserIds can be split back per
         * buyer.
         */
        private String userId;
        /**
         * Links the entry to a product. The same value is what updateCartItemByBuyerId and
         * updateProductByProductId take to pick the item.
         */
        private String productId;
        /**
         * productName and specification are copies held on the cart entry. The cart update methods
         * take them as their own parameters, apart from the product updates.
         */
        private String productName;
        private String specification;
        /**
         * Boxed Integer, so a row without a quantity reads as null. Unboxing it into an int, for
         * example in a sum, throws NullPointerException.
         */
        private Integer quantity;
        /**
         * BigDecimal keeps a decimal weight exact. Compare two weights with compareTo, because
         * equals also checks scale: 1.0 and 1.00 are equal by compareTo but not by equals.
         */
        private BigDecimal grossWeight;
        /**
         * yolk is a String here and in every update method that takes it, so no conversion happens
         * between bean and parameter.
         */
        private String yolk;
        
        // getters and setters
        public String getCartItemId() { return cartItemId; }
        /**
         * Setters are the only way these fields change. Nothing in the class ties cartItemId and
         * userId together, so a mismatched pair is accepted unchanged.
         */
        public void setCartItemId(String cartItemId) { this.cartItemId = cartItemId; }
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        public String getProductId() { return productId; }
        public void setProductId(String productId) { this.productId = productId; }
        public String getProductName() { return productName; }
        public void setProductName(String productName) { this.productName = productName; }
        public String getSpecification() { return specification; }
        public void setSpecification(String specification) { this.specification = specification; }
        public Integer getQuantity() { return quantity; }
        /**
         * Accepts null, and a null quantity passed on to an update method goes into the SQL as
         * null.
         */
        public void setQuantity(Integer quantity) { this.quantity = quantity; }
        public BigDecimal getGrossWeight() { return grossWeight; }
        /**
         * Keeps the caller's BigDecimal reference. That is harmless because BigDecimal is
         * immutable.
         */
        public void setGrossWeight(BigDecimal grossWeight) { this.grossWeight = grossWeight; }
        public String getYolk() { return yolk; }
        /**
         * The last accessor. Like the others, it neither validates nor normalises, so any string,
         * empty or null, passes through to the mapped SQL.
         */
        public void setYolk(String yolk) { this.yolk = yolk; }
    }

    /**
     * 查询超过指定时间的未分类客户
     * @param cutoffTime 截止时间
     * @return 符合条件的客户列表
     */
    List<UserProductCartDTO> findUnclassifiedCustomersOlderThan(LocalDateTime cutoffTime);
    
    /**
     * 查询超过指定时间的组织公海池客户
     * @param cutoffTime 截止时间
     * @return 符合条件的客户列表
     */
    List<UserProductCartDTO> findOrganizationSeaPoolsCustomersOlderThan(LocalDateTime cutoffTime);
    
    /**
     * 根据userId更新客户层级
     * @param userId 客户ID
     * @param level 客户层级
     * @param updateTime 更新时间
     * @return 是否更新成功
     */
    @Update("UPDATE users SET level = #{level}, updated_at = #{updateTime} WHERE user_id = #{userId}")
    boolean updateCustomerLevel(@Param("userId") String userId, 
                              @Param("level") String level, 
                              @Param("updateTime") LocalDateTime updateTime);

    /**
     * 查询自指定时间以来进入公海池的客户列表
     * @param sinceTime 查询起始时间
     * @return 新进入公海池的客户列表
     */
    List<UserProductCartDTO> findRecentlyRecycledCustomers(@Param("sinceTime") LocalDateTime sinceTime);

    /**
     * 根据管理者权限分页查询客户列表
     * @param authInfo 管理者权限信息
     * @param limit 每页大小
     * @param offset 偏移量
     * @return 客户列表
     */
    List<UserProductCartDTO> getAuthorizedCustomers(@Param("authInfo") ManagerAuthInfo authInfo, 
                                                    @Param("limit") int limit, 
                                                    @Param("offset") int offset);

    /**
     * 获取管理者有权限访问的用户ID列表
     * @param authInfo 管理者权限信息
     * @return 用户ID列表
     */
    List<String> getAuthorizedUserIds(@Param("authInfo") ManagerAuthInfo authInfo);

    /**
     * 根据管理者权限统计客户总数
     * @param authInfo 管理者权限信息
     * @return 客户总数
     */
    int getAuthorizedCustomersCount(@Param("authInfo") ManagerAuthInfo authInfo);

    /**
     * 根据权限验证通过电话号码查询用户基本信息
     * @param phoneNumber 电话号码
     * @param authInfo 管理者权限信息
     * @return 用户基本信息
     */
    UserProductCartDTO selectByPhoneWithAuth(@Param("phoneNumber") String phoneNumber,
                                            @Param("authInfo") ManagerAuthInfo authInfo);

    /**
     * 根据用户ID列表批量获取联系人信息
     * @param userIds 用户ID列表
     * @return 联系人信息列表
     */
    List<ContactInfo> getUserContactsByUserIds(@Param("userIds") List<String> userIds);

    /**
     * 根据用户ID列表批量获取购物车信息
     * @param userIds 用户ID列表
     * @return 购物车信息列表
     */
    List<CartItem> getCartItemsByUserIds(@Param("userIds") List<String> userIds);

    /**
     * 根据用户ID列表批量获取用户基本信息
     * @param userIds 用户ID列表
     * @return 用户基本信息列表
     */
    List<UserProductCartDTO> getUserBasicInfoByUserIds(@Param("userIds") List<String> userIds);
}
