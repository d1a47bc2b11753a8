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
