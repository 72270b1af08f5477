#!/usr/bin/env bash
# Installs (Debian packages) and starts the database servers the integration tests use, all on
# 127.0.0.1: MariaDB (port 3306; also reached with the MySQL driver) and PostgreSQL (5432). Creates
# on each the user "foxgate" with password "foxgate" and its database "foxgate", made anew on each
# run, so the tests start from empty ones. Idempotent; runs as root, no stdin. No Firebird: the
# plugin's SQL is not Firebird SQL (see README), so no test uses its server.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
PKGS="mariadb-server mariadb-client postgresql postgresql-client"
# Test data tools others need: stubs/isp/make-isp-mmdb.pl writes the ISP stand-in data with it.
PKGS="$PKGS libmaxmind-db-writer-perl"

if ! dpkg -s $PKGS >/dev/null 2>&1; then
  apt-get update -q
  apt-get install -y -q $PKGS </dev/null
fi

# Start each server unless it already answers (there is no systemd here: the init scripts).
wait_for() { for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; "$@"; }
mysqladmin ping >/dev/null 2>&1 || service mariadb start </dev/null
wait_for mysqladmin ping
runuser -u postgres -- pg_isready -q -h 127.0.0.1 || service postgresql start </dev/null
wait_for runuser -u postgres -- pg_isready -q -h 127.0.0.1

mysql -uroot <<'SQL'
DROP DATABASE IF EXISTS foxgate;
CREATE DATABASE foxgate;
CREATE USER IF NOT EXISTS 'foxgate'@'localhost' IDENTIFIED BY 'foxgate';
CREATE USER IF NOT EXISTS 'foxgate'@'127.0.0.1' IDENTIFIED BY 'foxgate';
GRANT ALL ON foxgate.* TO 'foxgate'@'localhost', 'foxgate'@'127.0.0.1';
SQL

psql_su() { runuser -u postgres -- env PGOPTIONS=--client-min-messages=warning psql -qtAX "$@"; }
[ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname = 'foxgate'")" = 1 ] \
  || psql_su -c "CREATE ROLE foxgate LOGIN PASSWORD 'foxgate'"
psql_su -c "DROP DATABASE IF EXISTS foxgate WITH (FORCE)"
psql_su -c "CREATE DATABASE foxgate OWNER foxgate"

echo "databases.sh: MariaDB and PostgreSQL ready on 127.0.0.1"
