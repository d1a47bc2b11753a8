#!/bin/bash
# Starts the services for a local run and for CI (GreenMail SMTP on 127.0.0.1:3025, see below) and the service database: a MariaDB server (Debian package
# mariadb-server) on 127.0.0.1 with its own data directory, database + user "lanrarix", the schema
# shipped with the web service (002_lanrarix/src/main/resources/db/schema.sql), and a sample
# account, environment and access key ("sampleAccessKey"). Safe to run again: a running server is
# reused, tables and sample rows are only added when missing.
#   LANRARIX_DB_DIR   data directory        (default ${TMPDIR:-/tmp}/lanrarix-mariadb)
#   LANRARIX_DB_PORT  TCP port on 127.0.0.1 (default 3306)
set -e
cd "$(dirname "$0")/.."
DIR="${LANRARIX_DB_DIR:-${TMPDIR:-/tmp}/lanrarix-mariadb}"
PORT="${LANRARIX_DB_PORT:-3306}"
SOCK="$DIR/mariadb.sock"
OSUSER="$(id -un)"
PATH="$PATH:/usr/sbin:/usr/bin"

if ! mariadb-admin --socket="$SOCK" -u "$OSUSER" ping >/dev/null 2>&1; then
  if [ ! -d "$DIR/data/mysql" ]; then
    mkdir -p "$DIR/data"
    mariadb-install-db --user="$OSUSER" --datadir="$DIR/data" --skip-test-db >"$DIR/install.log" 2>&1
  fi
  setsid mariadbd --user="$OSUSER" --datadir="$DIR/data" --socket="$SOCK" --port="$PORT" \
    --bind-address=127.0.0.1 --pid-file="$DIR/mariadb.pid" --log-error="$DIR/error.log" >>"$DIR/error.log" 2>&1 &
  for i in $(seq 1 60); do
    mariadb-admin --socket="$SOCK" -u "$OSUSER" ping >/dev/null 2>&1 && break
    sleep 1
  done
  mariadb-admin --socket="$SOCK" -u "$OSUSER" ping >/dev/null || { cat "$DIR/error.log"; exit 1; }
fi

SQL() { mariadb --socket="$SOCK" -u "$OSUSER" "$@"; }
SQL <<'X'
CREATE DATABASE IF NOT EXISTS lanrarix CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'lanrarix'@'127.0.0.1' IDENTIFIED BY 'lanrarix';
CREATE USER IF NOT EXISTS 'lanrarix'@'localhost' IDENTIFIED BY 'lanrarix';
GRANT ALL ON lanrarix.* TO 'lanrarix'@'127.0.0.1';
GRANT ALL ON lanrarix.* TO 'lanrarix'@'localhost';
X
SQL lanrarix < 002_lanrarix/src/main/resources/db/schema.sql
NOW=$(($(date +%s) * 1000))
SQL lanrarix <<X
INSERT IGNORE INTO vendor_product (id, vendor_name, product_name, email_from_addr)
  VALUES (1, 'Sample vendor', 'Lanrarix', 'noreply@example.com');
INSERT IGNORE INTO product_plan (id) VALUES (1);
INSERT IGNORE INTO account (id, name, vendor_product_id, created, id_public)
  VALUES (1, 'Sample account', 1, $NOW, 'sample-account');
-- environment id 1 is AccountEnvironment.DUMMY_ACCOUNT_ENV_ID, under which server-wide stats go
INSERT IGNORE INTO account_environment (id, account_id, id_public, name, created, vendor_product_id)
  VALUES (2, 1, 'sample-env', 'Sample environment', $NOW, 1);
INSERT IGNORE INTO account_environment_access_key (id, account_env_id, access_key, name, created)
  VALUES (1, 2, 'sampleAccessKey', 'Sample key', $NOW);
X
# GreenMail standalone: stand-in SMTP server on 127.0.0.1:3025 (IMAP 3143, API 18025), any login accepted
GM=~/.m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar
[ -f "$GM" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15
if ! (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; then
  setsid java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.api.port=18025 -Dgreenmail.auth.disabled -jar "$GM" >"${TMPDIR:-/tmp}/greenmail.log" 2>&1 &
  for i in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null && break; sleep 1; done
fi
echo "MariaDB ready: jdbc:mariadb://127.0.0.1:$PORT/lanrarix (user lanrarix), socket $SOCK"
