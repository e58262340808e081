/*
 * MyBatis mapper for customer data: basic user records, seller products and user contacts. These
 * are read by one ID, by phone, or in batch over a list of user IDs, and changed through plain
 * updates and update-or-insert variants. ManagerAuthInfo-scoped reads come as a limit/offset page,
 * the matching ID list and a total count, each taking the same authInfo; offset 40 with limit 20
 * gives the third page. Time-based reads pick unclassified or sea-pool customers older than a
 * cutoff, and recently recycled ones. Two nested holder classes carry contact and product rows.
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

/**
 * updateCustomerLevel is the only statement written inline; it sets level and updated_at for one
 * user_id. MyBatis turns the affected-row count into the boolean, so an unknown ID updates 0 rows
 * and returns false.
 */
@Mapper
@DataSource("wechat")
public interface SupplyUsersMapper {
    // 获取用户基本信息
    UserProductCartDTO getUserBasicInfo(@Param("userId") String userId);
    
    // 获取产品信息
    List<UserProductCartDTO.ProductInfo> getSellerProducts(@Param("sellerId") String sellerId);
    
    // 获取所有用户基本信息
    List<UserProductCartDTO> getAllUserBasicInfo();
    
    // 根据电话号码查询用户信息
    UserProductCartDTO selectByPhone(@Param("phoneNumber") String phoneNumber);
    
    // 更新产品信息
    int updateProduct(@Param("sellerId") String sellerId, @Param("productId") String productId, @Param("product") UserProductCartDTO.ProductInfo product);
    
    // 根据电话号码更新用户信息
    int updateByPhone(UserProductCartDTO userProductCartDTO);
    
    // 更新产品信息
    int updateProductBySellerId(@Param("sellerId") String sellerId, @Param("productName") String productName, @Param("variety") String variety, @Param("specification") String specification, @Param("quantity") Integer quantity, @Param("grossWeight") BigDecimal grossWeight, @Param("yolk") String yolk);
    
    // 更新联系人信息
    int updateContactsByUserId(@Param("userId") String userId, @Param("wechat") String wechat, @Param("account") String account, @Param("accountNumber") String accountNumber, @Param("bank") String bank, @Param("address") String address);

    // 获取用户的所有联系人信息
    List<UserProductCartDTO.UsersContacts> getUserContacts(@Param("userId") String userId);

    // 更新或插入联系人信息
    int updateOrInsertContact(@Param("userId") String userId, @Param("contactId") String contactId,
                             @Param("wechat") String wechat, @Param("account") String account,
                             @Param("accountNumber") String accountNumber, @Param("bank") String bank,
                             @Param("address") String address);

    // 更新或插入产品信息
    int updateOrInsertProduct(@Param("sellerId") String sellerId, @Param("productId") String productId,
                             @Param("productName") String productName, @Param("variety") String variety,
                             @Param("specification") String specification, @Param("quantity") Integer quantity,
                             @Param("grossWeight") BigDecimal grossWeight, @Param("yolk") String yolk, @Param("price") BigDecimal price);

    // 更新特定联系人信息
    int updateSpecificContact(@Param("userId") String userId, @Param("contactId") String contactId,
                             @Param("wechat") String wechat, @Param("account") String account,
                             @Param("accountNumber") String accountNumber, @Param("bank") String bank,
                             @Param("address") String address);
                             
    // 更新特定产品信息
    int updateSpecificProduct(@Param("sellerId") String sellerId, @Param("productId") String productId,
                             @Param("productName") String productName, @Param("variety") String variety,
                             @Param("specification") String specification, @Param("quantity") Integer quantity,
                             @Param("grossWeight") BigDecimal grossWeight, @Param("yolk") String yolk);
                             
    // Response class for contact information
    public static class ContactInfo {
        /**
         * Contact row ID, the kind of key updateSpecificContact and updateOrInsertContact accept
         * as contactId.
         */
        private String contactId;
        /**
         * getUserAllContacts returns this class, whereas getUserContactsByUserIds returns
         * UsersMapper.ContactInfo, a separate type.
         */
        private String userId;
        /**
         * This and the next four fields line up with the wechat, account, accountNumber, bank and
         * address parameters of the contact update methods.
         */
        private String wechat;
        private String account;
        /**
         * Held as a String, so leading zeros such as in 0012 survive, which a numeric type would
         * drop.
         */
        private String accountNumber;
        private String bank;
        private String address;
        
        // Getters and setters
        public String getContactId() { return contactId; }
        /**
         * Setters assign directly with no checks, so null or blank values pass through. MyBatis
         * can populate the object through the implicit no-arg constructor and these setters.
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
        public void setAddress(String address) { this.address = address; }
    }
    
    // Response class for product information
    public static class ProductInfo {
        /**
         * This ProductInfo differs from UserProductCartDTO.ProductInfo: getUserAllProducts returns
         * this class, while getSellerProducts and getSellerProductsByUserIds return the DTO's.
         */
        private String productId;
        /**
         * The owner is held as userId, though getUserAllProducts and the product update methods
         * call that key sellerId.
         */
        private String userId;
        /**
         * This field through yolk match, in order, the values that updateSpecificProduct and
         * updateProductByProductId take.
         */
        private String productName;
        private String variety;
        private String specification;
        /**
         * Integer, not int, so a NULL column maps to null; unboxing it for arithmetic throws
         * NullPointerException.
         */
        private Integer quantity;
        /**
         * BigDecimal keeps weights exact: 12.50 stays 12.50 with scale 2. compareTo treats 12.5
         * and 12.50 as equal, but equals does not, since it also checks scale.
         */
        private BigDecimal grossWeight;
        /**
         * There is no price field here, although updateOrInsertProduct takes a price argument.
         */
        private String yolk;
        
        // Getters and setters
        public String getProductId() { return productId; }
        public void setProductId(String productId) { this.productId = productId; }
        
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        
        public String getProductName() { return productName; }
        public void setProductName(String productName) { this.productName = productName; }
        
        public String getVariety() { return variety; }
        public void setVariety(String variety) { this.variety = variety; }
        
        public String getSpecification() { return specification; }
        public void setSpecification(String specification) { this.specification = specification; }
        
        public Integer getQuantity() { return quantity; }
        /**
         * No range check: zero, negative or null quantities are stored as given.
         */
        public void setQuantity(Integer quantity) { this.quantity = quantity; }
        
        public BigDecimal getGrossWeight() { return grossWeight; }
        public void setGrossWeight(BigDecimal grossWeight) { this.grossWeight = grossWeight; }
        
        public String getYolk() { return yolk; }
        public void setYolk(String yolk) { this.yolk = yolk; }
    }

    // 根据用户ID获取所有联系人信息
    List<ContactInfo> getUserAllContacts(@Param("userId") String userId);
    
    // 根据用户ID获取所有产品信息
    List<ProductInfo> getUserAllProducts(@Param("sellerId") String sellerId);
    
    // 更新特定产品信息
    int updateProductByProductId(@Param("productId") String productId, 
                                 @Param("productName") String productName, 
                                 @Param("variety") String variety, 
                                 @Param("specification") String specification, 
                                 @Param("quantity") Integer quantity, 
                                 @Param("grossWeight") BigDecimal grossWeight, 
                                 @Param("yolk") String yolk);


    // 查询早于指定时间的未分类客户
    List<UserProductCartDTO> findUnclassifiedCustomersOlderThan(LocalDateTime cutoffTime);
    
    // 查询早于指定时间的组织公海池客户
    List<UserProductCartDTO> findOrganizationSeaPoolsCustomersOlderThan(LocalDateTime cutoffTime);
    
    // 更新用户等级
    @Update("UPDATE users SET level = #{level}, updated_at = #{updateTime} WHERE user_id = #{userId}")
    boolean updateCustomerLevel(@Param("userId") String userId, @Param("level") String level, @Param("updateTime") LocalDateTime updateTime);
  
    // 查询最近被回收的客户（更新时间在指定时间之后）
    List<UserProductCartDTO> findRecentlyRecycledCustomers(@Param("sinceTime") LocalDateTime sinceTime);

    /**
     * 根据管理者权限信息分页查询其有权限访问的所有客户信息
     * @param authInfo 管理者权限信息
     * @param limit 分页限制
     * @param offset 分页偏移
     * @return 客户信息列表
     */
    List<UserProductCartDTO> getAuthorizedCustomers(@Param("authInfo") ManagerAuthInfo authInfo,
                                                   @Param("limit") int limit,
                                                   @Param("offset") int offset);
    
    /**
     * 根据管理者权限信息查询其有权限访问的所有客户ID列表
     * @param authInfo 管理者权限信息
     * @return 客户ID列表
     */
    List<String> getAuthorizedUserIds(@Param("authInfo") ManagerAuthInfo authInfo);
    
    /**
     * 根据管理者权限信息统计其有权限访问的客户总数
     * @param authInfo 管理者权限信息
     * @return 客户总数
     */
    int getAuthorizedCustomersCount(@Param("authInfo") ManagerAuthInfo authInfo);

    /**
     * 根据电话号码查询用户信息，考虑管理者权限
     * @param phoneNumber 电话号码
     * @param authInfo 管理者权限信息
     * @return 用户信息
     */
    UserProductCartDTO selectByPhoneWithAuth(@Param("phoneNumber") String phoneNumber, 
                                             @Param("authInfo") ManagerAuthInfo authInfo);
    
    /**
     * 根据用户ID列表获取联系人信息
     * @param userIds 用户ID列表
     * @return 联系人信息列表
     */
    List<UsersMapper.ContactInfo> getUserContactsByUserIds(@Param("userIds") List<String> userIds);
    
    /**
     * 根据用户ID列表获取产品信息
     * @param userIds 用户ID列表
     * @return 产品信息列表
     */
    List<UserProductCartDTO.ProductInfo> getSellerProductsByUserIds(@Param("userIds") List<String> userIds);
    
    /**
     * 根据用户ID列表获取基本信息
     * @param userIds 用户ID列表
     * @return 基本信息列表
     */
    List<UserProductCartDTO> getUserBasicInfoByUserIds(@Param("userIds") List<String> userIds);
}
