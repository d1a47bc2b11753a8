-- Service database of the Lanrarix web service (MariaDB), with the columns the row classes read:
-- Account, AccountEnvironment, AccountEnvironmentAccessKey (DatabaseServerContext), ProductPlan,
-- AccountProductPlan, VendorProduct, AccountEnvironmentError, the stats tables of StatsManager and
-- the service properties of DatabaseServicePropertiesProvider. Times are epoch milliseconds.
-- Safe to run again: every table is created only if missing.

CREATE TABLE IF NOT EXISTS service_properties (
  prop_key   VARCHAR(255) NOT NULL PRIMARY KEY,
  prop_value TEXT
);

CREATE TABLE IF NOT EXISTS vendor_product (
  id                                     BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  vendor_name                            VARCHAR(255),
  vendor_contact_details                 VARCHAR(1000),
  product_name                           VARCHAR(255),
  product_desc                           VARCHAR(1000),
  admin_token                            VARCHAR(255),
  can_administer_users                   INT NOT NULL DEFAULT 0,
  can_send_email                         INT NOT NULL DEFAULT 0,
  can_email_anyone                       INT NOT NULL DEFAULT 0,
  email_from_addr                        VARCHAR(255),
  core_admin_account                     INT NOT NULL DEFAULT 0,
  duplicate_templates_allowed            INT NOT NULL DEFAULT 0,
  plain_text_field_delim_prefix          VARCHAR(20),
  plain_text_field_delim_suffix          VARCHAR(20),
  image_scaling_default                  VARCHAR(50),
  password_reset_email_bcc               VARCHAR(255),
  render_pickup_links_for_oversize_email INT NOT NULL DEFAULT 0,
  render_pickup_url_prefix               VARCHAR(1000),
  render_pickup_default_expiry_override  VARCHAR(50),
  render_pickup_send_links_in_email_body INT NOT NULL DEFAULT 0,
  render_pickup_text_only_body_to_html   INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS product_plan (
  id                                BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  lanrarix_storage_quota_gb         FLOAT NOT NULL DEFAULT 0,
  store_to_external_s3_enabled      INT NOT NULL DEFAULT 0,
  max_templates                     INT NOT NULL DEFAULT 0,
  charge_amt                        FLOAT NOT NULL DEFAULT 0,
  page_soft_limit                   BIGINT NOT NULL DEFAULT -1,
  page_hard_limit                   BIGINT NOT NULL DEFAULT -1,
  email_dest_type                   VARCHAR(50) NOT NULL DEFAULT 'EMAIL_SELF',
  hard_limit_enforced               INT NOT NULL DEFAULT 0,
  lanrarix_retain_sensitive_allowed INT NOT NULL DEFAULT 0,
  expires_after_months              INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS account (
  id                            BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name                          VARCHAR(255),
  vendor_product_id             BIGINT NOT NULL DEFAULT 0,
  created                       BIGINT NOT NULL,
  disabled                      INT NOT NULL DEFAULT 0,
  disabled_reason               VARCHAR(1000),
  plain_text_field_delim_prefix VARCHAR(20),
  plain_text_field_delim_suffix VARCHAR(20),
  email_from_addr               VARCHAR(255),
  id_public                     VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS account_product_plan (
  id                                BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_id                        BIGINT NOT NULL,
  product_plan_id                   BIGINT NOT NULL,
  start_date                        BIGINT NOT NULL DEFAULT 0,
  end_date                          BIGINT NOT NULL DEFAULT 0,
  lanrarix_storage_quota_gb         FLOAT NULL,
  store_to_external_s3_enabled      INT NULL,
  max_templates                     INT NULL,
  charge_amt                        FLOAT NULL,
  page_soft_limit                   BIGINT NULL,
  page_hard_limit                   BIGINT NULL,
  email_dest_type                   VARCHAR(50) NULL,
  notes                             VARCHAR(1000),
  hard_limit_enforced               INT NULL,
  lanrarix_retain_sensitive_allowed INT NULL,
  last_updated_time                 BIGINT NOT NULL DEFAULT 0,
  last_updated_by_user_id           BIGINT NULL,
  last_updated_by_access_key_id     BIGINT NULL,
  KEY (account_id)
);

CREATE TABLE IF NOT EXISTS account_environment (
  id                                             BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_id                                     BIGINT NOT NULL,
  id_public                                      VARCHAR(50),
  name                                           VARCHAR(255),
  created                                        BIGINT NOT NULL,
  disabled                                       INT NOT NULL DEFAULT 0,
  disabled_reason                                VARCHAR(1000),
  allowed_external_url_resources                 TEXT,
  capture_render_data                            INT NOT NULL DEFAULT 0,
  allow_template_padded_fields                   INT NOT NULL DEFAULT 0,
  render_queue_override_max_per_server_queued    INT NULL,
  render_queue_override_max_per_server_parallel  INT NULL,
  page_quota                                     BIGINT NOT NULL DEFAULT -1,
  page_quota_enforced                            INT NOT NULL DEFAULT 0,
  theme                                          VARCHAR(100),
  performance_profile                            INT NOT NULL DEFAULT 0,
  vendor_product_id                              BIGINT NOT NULL DEFAULT 0,
  KEY (account_id)
);

CREATE TABLE IF NOT EXISTS account_environment_access_key (
  id                            BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_env_id                BIGINT NOT NULL,
  access_key                    VARCHAR(255) NOT NULL UNIQUE,
  name                          VARCHAR(255),
  created                       BIGINT NOT NULL,
  disabled                      INT NOT NULL DEFAULT 0,
  disabled_reason               VARCHAR(1000),
  last_updated_time             BIGINT NOT NULL DEFAULT 0,
  last_updated_by_user_id       BIGINT NULL,
  last_updated_by_access_key_id BIGINT NULL,
  KEY (account_env_id)
);

-- Stats and error records of the web service (MariaDB), with the columns the given SQL of
-- StatsDBQueries / StatsManager and AccountEnvironmentErrorDBHelper uses. Times are epoch
-- milliseconds. stat holds names of up to 200 characters (Stat.dynamicStat); the error text
-- columns are at least as wide as AccountEnvironmentErrorDBHelper trims them.
-- Safe to run again: every table is created only if missing.

-- Month totals per environment and stat (StatsManager); one row per account_env_id, stat, year, month.
CREATE TABLE IF NOT EXISTS account_env_stats (
  account_env_id BIGINT NOT NULL,
  stat           VARCHAR(200) NOT NULL,
  year           INT NOT NULL,
  month          INT NOT NULL,
  value          BIGINT NOT NULL,
  last_updated   BIGINT NOT NULL,
  PRIMARY KEY (account_env_id, stat, year, month),
  KEY (last_updated)
);

-- Day values, the same with day (1-31).
CREATE TABLE IF NOT EXISTS account_env_stats_daily (
  account_env_id BIGINT NOT NULL,
  stat           VARCHAR(200) NOT NULL,
  year           INT NOT NULL,
  month          INT NOT NULL,
  day            INT NOT NULL,
  value          BIGINT NOT NULL,
  last_updated   BIGINT NOT NULL,
  PRIMARY KEY (account_env_id, stat, year, month, day)
);

-- Errors of an environment (AccountEnvironmentErrorManager); is_client_error is 1 or 0.
CREATE TABLE IF NOT EXISTS account_env_error (
  id                       BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_env_id           BIGINT NOT NULL,
  error_time               BIGINT NOT NULL,
  error_message            VARCHAR(200) NOT NULL,
  error_message_long       VARCHAR(500),
  is_client_error          INT NOT NULL DEFAULT 0,
  unique_id                VARCHAR(100),
  customer_request_id      VARCHAR(100),
  host_id                  VARCHAR(100),
  host_name                VARCHAR(100),
  host_nice_name           VARCHAR(100),
  application_area         VARCHAR(50),
  java_class               VARCHAR(200),
  root_cause_error_message VARCHAR(200),
  root_cause_java_class    VARCHAR(200),
  KEY (account_env_id, error_time),
  KEY (error_time)
);

-- Webhook definitions of an account environment (storeTo webhook:<name>), read by
-- com.lanrarix.service.webhook.WebHookManager. Times are epoch milliseconds. The column params
-- holds the headers, params, responseHeaders and responseParams lists as the JSON written by
-- WebHookDefinitionSerializer.paramsToJsonString, e.g.
-- {"headers":[{"name":"X-A","value":"1"}],"params":[{"name":"doc","value":"<<DOCUMENT_URL>>"}],
--  "responseHeaders":[],"responseParams":[{"name":"id","value":"<<id>>"}]}
CREATE TABLE IF NOT EXISTS account_env_web_hook (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_env_id BIGINT NOT NULL,
  name VARCHAR(100) NOT NULL,
  url VARCHAR(2000) NOT NULL,
  http_method VARCHAR(10) NOT NULL,
  content_type VARCHAR(200) NOT NULL,
  http_auth_user VARCHAR(200) NULL,
  http_auth_pw VARCHAR(200) NULL,
  created BIGINT NOT NULL,
  last_updated BIGINT NOT NULL,
  disabled TINYINT(1) NOT NULL DEFAULT 0,
  disabled_reason VARCHAR(500) NULL,
  params MEDIUMTEXT NULL,
  UNIQUE KEY account_env_web_hook_name (account_env_id, name)
);
