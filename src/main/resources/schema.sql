-- 两个数据库：pool_primary（默认数据源：登录、权限、企业客户）与 pool_wechat（小程序用户）
CREATE DATABASE IF NOT EXISTS pool_primary DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS pool_wechat DEFAULT CHARACTER SET utf8mb4;

USE pool_primary;

CREATE TABLE IF NOT EXISTS login (
    id INT AUTO_INCREMENT PRIMARY KEY,
    project_name VARCHAR(100) NOT NULL,
    user_name VARCHAR(100) NOT NULL,
    password VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS rootdb (
    project_name VARCHAR(100) NOT NULL,
    root INT
);

CREATE TABLE IF NOT EXISTS enterprise (
    id VARCHAR(64) PRIMARY KEY,
    company VARCHAR(255),
    region VARCHAR(255),
    level VARCHAR(64),
    type VARCHAR(32),
    demand VARCHAR(255),
    spec VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS contacts (
    contact_id VARCHAR(64) PRIMARY KEY,
    id VARCHAR(64),
    nickName VARCHAR(255),
    phoneNumber VARCHAR(32),
    wechat VARCHAR(255),
    account VARCHAR(255),
    accountNumber VARCHAR(255),
    bank VARCHAR(255),
    address VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS managers (
    manager_id INT AUTO_INCREMENT PRIMARY KEY,
    id VARCHAR(64),
    managerId VARCHAR(64),
    managercompany VARCHAR(255),
    managerdepartment VARCHAR(255),
    organization VARCHAR(255),
    role VARCHAR(255),
    root VARCHAR(16),
    userName VARCHAR(255),
    assistant VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
);

USE pool_wechat;

CREATE TABLE IF NOT EXISTS users (
    user_id VARCHAR(64) PRIMARY KEY,
    phoneNumber VARCHAR(32),
    nickName VARCHAR(255),
    type VARCHAR(32),
    level VARCHAR(64),
    company VARCHAR(255),
    region VARCHAR(255),
    demand VARCHAR(255),
    spec VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS contacts (
    contact_id VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(64),
    wechat VARCHAR(255),
    account VARCHAR(255),
    accountNumber VARCHAR(255),
    bank VARCHAR(255),
    address VARCHAR(255),
    created_at DATETIME
);

CREATE TABLE IF NOT EXISTS cart_items (
    cart_item_id VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(64),
    product_id VARCHAR(64),
    productName VARCHAR(255),
    specification VARCHAR(255),
    quantity INT,
    grossWeight DECIMAL(12,2),
    yolk VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS products (
    product_id VARCHAR(64) PRIMARY KEY,
    seller_id VARCHAR(64),
    productName VARCHAR(255),
    variety VARCHAR(255),
    specification VARCHAR(255),
    quantity INT,
    grossWeight DECIMAL(12,2),
    yolk VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS usermanagements (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(64),
    managerId VARCHAR(64),
    managercompany VARCHAR(255),
    managerdepartment VARCHAR(255),
    organization VARCHAR(255),
    role VARCHAR(255),
    root VARCHAR(16),
    userName VARCHAR(255),
    assistant VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
);
