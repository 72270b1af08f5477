#!/usr/bin/env bash
# Installs (Debian packages) and starts the database servers the integration tests use, all on
# 127.0.0.1: MariaDB (port 3306; also reached with the MySQL driver), PostgreSQL (5432) and
# Firebird 3.0 (3050). Creates on each the user "foxgate" with password "foxgate" and its database
# "foxgate" (Firebird: /var/lib/firebird/3.0/data/foxgate.fdb). Idempotent; runs as root with no stdin.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
PKGS="mariadb-server mariadb-client postgresql postgresql-client firebird3.0-server firebird3.0-utils"
FBDB=/var/lib/firebird/3.0/data/foxgate.fdb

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
pidof fbguard >/dev/null || service firebird3.0 start </dev/null
wait_for bash -c 'echo > /dev/tcp/127.0.0.1/3050'

mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS foxgate;
CREATE USER IF NOT EXISTS 'foxgate'@'localhost' IDENTIFIED BY 'foxgate';
CREATE USER IF NOT EXISTS 'foxgate'@'127.0.0.1' IDENTIFIED BY 'foxgate';
GRANT ALL ON foxgate.* TO 'foxgate'@'localhost', 'foxgate'@'127.0.0.1';
SQL

psql_su() { runuser -u postgres -- psql -qtAX "$@"; }
[ "$(psql_su -c "SELECT 1 FROM pg_roles WHERE rolname = 'foxgate'")" = 1 ] \
  || psql_su -c "CREATE ROLE foxgate LOGIN PASSWORD 'foxgate'"
[ "$(psql_su -c "SELECT 1 FROM pg_database WHERE datname = 'foxgate'")" = 1 ] \
  || psql_su -c "CREATE DATABASE foxgate OWNER foxgate"

# Firebird: SYSDBA's password is the one the package generated. The user is made in a scratch
# database (the security database takes no remote connections), then creates its own database.
if [ ! -f "$FBDB" ]; then
  . /etc/firebird/3.0/SYSDBA.password
  cd /tmp
  isql-fb -q -b <<SQL
CREATE DATABASE '127.0.0.1:/var/lib/firebird/3.0/data/fgsetup.fdb' USER 'SYSDBA' PASSWORD '$ISC_PASSWORD';
CREATE OR ALTER USER FOXGATE PASSWORD 'foxgate';
GRANT CREATE DATABASE TO USER FOXGATE;
COMMIT;
DROP DATABASE;
SQL
  echo "CREATE DATABASE '127.0.0.1:$FBDB' USER 'FOXGATE' PASSWORD 'foxgate';" | isql-fb -q -b
fi
echo "databases.sh: MariaDB, PostgreSQL and Firebird ready on 127.0.0.1"
