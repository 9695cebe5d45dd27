-- med-process schema: runs on MariaDB and on H2 (MODE=MySQL); applied at every start.

CREATE TABLE IF NOT EXISTS ability_category (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    category_code VARCHAR(64) NOT NULL UNIQUE,
    category_name VARCHAR(128),
    category_desc VARCHAR(512),
    category_icon VARCHAR(255),
    sort_order INT DEFAULT 0,
    status VARCHAR(16) DEFAULT 'ENABLED'
);

CREATE TABLE IF NOT EXISTS service_ability (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ability_code VARCHAR(64) NOT NULL UNIQUE,
    ability_name VARCHAR(128),
    ability_desc VARCHAR(1000),
    ability_category VARCHAR(64),
    status VARCHAR(16) DEFAULT 'ENABLED',
    version VARCHAR(32),
    param_schema TEXT,
    result_schema TEXT,
    api_path VARCHAR(255),
    api_method VARCHAR(16),
    request_params_desc TEXT,
    response_params_desc TEXT,
    request_example TEXT,
    response_example TEXT,
    third_party_url VARCHAR(512),
    third_party_api_key VARCHAR(255),
    third_party_enabled BOOLEAN DEFAULT FALSE,
    sort_order INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS process_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(64) NOT NULL UNIQUE,
    ability_code VARCHAR(64),
    call_mode VARCHAR(16),
    params MEDIUMTEXT,
    status VARCHAR(16),
    callback_url VARCHAR(1024),
    caller_service VARCHAR(128),
    caller_ip VARCHAR(64),
    result MEDIUMTEXT,
    error_message TEXT,
    retry_count INT DEFAULT 0,
    max_retry INT DEFAULT 3,
    start_time DATETIME,
    end_time DATETIME,
    duration_ms BIGINT,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS service_call_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    log_id VARCHAR(64),
    task_id VARCHAR(64),
    ability_code VARCHAR(64),
    caller_type VARCHAR(16),
    caller_id VARCHAR(128),
    caller_ip VARCHAR(64),
    request_params MEDIUMTEXT,
    response_status INT,
    response_result MEDIUMTEXT,
    duration_ms BIGINT,
    error_message TEXT,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS third_party_app (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_id VARCHAR(64) NOT NULL UNIQUE,
    app_key VARCHAR(64) NOT NULL UNIQUE,
    app_secret VARCHAR(128),
    app_name VARCHAR(128),
    app_desc VARCHAR(512),
    contact_name VARCHAR(64),
    contact_email VARCHAR(128),
    contact_phone VARCHAR(32),
    allowed_ips TEXT,
    allowed_apis TEXT,
    permissions TEXT,
    qps_limit INT,
    daily_limit INT,
    expire_time DATETIME,
    status VARCHAR(16) DEFAULT 'ACTIVE',
    remark VARCHAR(512),
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS third_party_access_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    trace_id VARCHAR(64),
    app_id VARCHAR(64),
    app_name VARCHAR(128),
    api_code VARCHAR(64),
    api_name VARCHAR(128),
    request_method VARCHAR(16),
    request_url VARCHAR(512),
    request_params MEDIUMTEXT,
    response_code INT,
    response_msg VARCHAR(512),
    duration_ms BIGINT,
    client_ip VARCHAR(64),
    status VARCHAR(16),
    error_msg TEXT,
    access_time DATETIME
);

CREATE TABLE IF NOT EXISTS api_access_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    app_key VARCHAR(64),
    client_name VARCHAR(128),
    request_path VARCHAR(512),
    http_method VARCHAR(16),
    request_params MEDIUMTEXT,
    client_ip VARCHAR(64),
    user_agent VARCHAR(512),
    response_status INT,
    response_time DATETIME,
    duration_ms BIGINT,
    request_id VARCHAR(64),
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS api_example (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    example_code VARCHAR(32) NOT NULL UNIQUE,
    api_code VARCHAR(64),
    example_name VARCHAR(128),
    example_desc VARCHAR(512),
    request_example TEXT,
    response_example TEXT,
    call_example TEXT,
    sort_order INT DEFAULT 0,
    deleted INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS document (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    type INT,
    suffix VARCHAR(32),
    size BIGINT,
    parent_id BIGINT,
    own_id BIGINT,
    create_date DATETIME,
    file_id BIGINT,
    file_key VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS ofd_user_operation_record (
    record_id VARCHAR(64) PRIMARY KEY,
    user_id VARCHAR(64),
    user_account VARCHAR(128),
    operation_category VARCHAR(32),
    ability_code VARCHAR(64),
    file_names VARCHAR(2000),
    result_summary VARCHAR(1000),
    response_data MEDIUMTEXT,
    status VARCHAR(16),
    error_message VARCHAR(2000),
    duration_ms BIGINT,
    create_time DATETIME
);
