#!/usr/bin/env bash
# Starts and stops the stand-ins (test/dev only) for the app's servers: a private PostgreSQL cluster
# loaded with src/main/sql/schema.sql, and the Node stand-in server in stubs/supabase (Supabase
# PostgREST + Realtime, map tiles, address search) on 127.0.0.1:54321.
#
#   stubs/stand-ins.sh start    initialise (first time) and start both; waits until the server answers
#   stubs/stand-ins.sh stop     stop what start started (fine when nothing runs)
#   stubs/stand-ins.sh status   say what runs (exit 0 when both run, 3 otherwise)
#
# Needs Node.js 20+ with npm and Debian's PostgreSQL server (apt-get install postgresql). As root,
# PostgreSQL runs as the `postgres` user. Settings (environment): STUB_PORT (54321),
# STAND_INS_PGPORT (54329), STAND_INS_DIR (where the cluster, pid files and logs live; default a
# folder in /tmp named after this checkout, so `mvn clean` can't pull the data from under it).
[ -n "${BASH_VERSION:-}" ] || exec bash "$0" "$@"
set -euo pipefail

ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
SERVER_DIR=$ROOT/stubs/supabase
SCHEMA_SQL=$ROOT/src/main/sql/schema.sql
STUB_PORT=${STUB_PORT:-54321}
PG_PORT=${STAND_INS_PGPORT:-54329}
PG_DB=qualador
PG_USER=postgres
STATE=${STAND_INS_DIR:-/tmp/qualador-stand-ins-$(printf %s "$ROOT" | cksum | cut -d' ' -f1)}
PGDATA=$STATE/pgdata
PGSOCK=$STATE/pgsock
PG_LOG=$STATE/postgres.log
NODE_PID=$STATE/server.pid
NODE_LOG=$STATE/server.log

say() { echo "stand-ins: $*"; }
die() { echo "stand-ins: $*" >&2; exit 1; }

pg_bin() {
    local d
    d=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
    if [ -n "$d" ] && [ -x "$d/pg_ctl" ]; then echo "$d"; return; fi
    d=$(dirname "$(command -v pg_ctl 2>/dev/null || echo /nonexistent/pg_ctl)")
    [ -x "$d/pg_ctl" ] && { echo "$d"; return; }
    echo ""
}

# PostgreSQL refuses to run as root: as root, its commands run as the postgres user.
as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

psql_db() {
    PGOPTIONS='-c client_min_messages=warning' psql -X -q -h "$PGSOCK" -p "$PG_PORT" -U "$PG_USER" -v ON_ERROR_STOP=1 "$@"
}

pg_running() {
    local bin=$1
    [ -f "$PGDATA/PG_VERSION" ] && as_pg "$bin/pg_ctl" status -D "$PGDATA" >/dev/null 2>&1
}

node_pid() {
    # The pid from the pid file, if that process is still our server.
    [ -f "$NODE_PID" ] || return 1
    local pid
    pid=$(cat "$NODE_PID" 2>/dev/null || true)
    [ -n "$pid" ] && [ -r "/proc/$pid/cmdline" ] || return 1
    tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q "server.js" || return 1
    echo "$pid"
}

# Succeeds when the server answers a PostgREST read (which also proves its database works).
server_answers() {
    node -e '
const http = require("http");
const req = http.get({ host: "127.0.0.1", port: Number(process.argv[1]), timeout: 2000,
  path: "/rest/v1/lobbies?select=lobby_code&limit=1", headers: { apikey: "stand-ins-probe" } },
  (res) => { res.resume(); process.exit(res.statusCode === 200 ? 0 : 1); });
req.on("error", () => process.exit(1));
req.on("timeout", () => { req.destroy(); process.exit(1); });
' "$STUB_PORT" 2>/dev/null
}

start() {
    command -v node >/dev/null || die "node is not installed (Node.js 20+ needed)"
    command -v npm >/dev/null || die "npm is not installed"
    local bin
    bin=$(pg_bin)
    [ -n "$bin" ] || die "PostgreSQL server not found: apt-get install postgresql"
    command -v psql >/dev/null || die "psql not found: apt-get install postgresql-client"

    mkdir -p "$STATE" "$PGSOCK"
    chmod 755 "$STATE"
    if [ "$(id -u)" = 0 ]; then
        id postgres >/dev/null 2>&1 || die "user postgres missing (it comes with apt-get install postgresql)"
        chown postgres: "$PGSOCK"
        [ -d "$PGDATA" ] && chown -R postgres: "$PGDATA"
        touch "$PG_LOG" && chown postgres: "$PG_LOG"
        runuser -u postgres -- test -w "$PGSOCK" || die "user postgres can't reach $STATE; set STAND_INS_DIR"
    fi

    # PostgreSQL: a private cluster, created the first time.
    if [ ! -f "$PGDATA/PG_VERSION" ]; then
        say "initialising PostgreSQL cluster in $PGDATA"
        rm -rf "$PGDATA"
        mkdir -p "$PGDATA"
        [ "$(id -u)" = 0 ] && chown postgres: "$PGDATA"
        as_pg "$bin/initdb" -D "$PGDATA" -U "$PG_USER" -A trust -E UTF8 --no-locale >"$STATE/initdb.log" 2>&1 \
            || { cat "$STATE/initdb.log" >&2; die "initdb failed"; }
    fi
    if pg_running "$bin"; then
        say "PostgreSQL already running (port $PG_PORT)"
    else
        say "starting PostgreSQL on 127.0.0.1:$PG_PORT"
        as_pg "$bin/pg_ctl" start -D "$PGDATA" -l "$PG_LOG" -w -t 60 \
            -o "-p $PG_PORT -k $PGSOCK -c listen_addresses=127.0.0.1" >/dev/null \
            || { tail -n 20 "$PG_LOG" >&2; die "PostgreSQL did not start (log: $PG_LOG)"; }
    fi
    if [ "$(psql_db -d postgres -tA -v db="$PG_DB" <<<"SELECT 1 FROM pg_database WHERE datname = :'db'")" != 1 ]; then
        psql_db -d postgres -c "CREATE DATABASE $PG_DB"
    fi
    psql_db -d "$PG_DB" -f "$SCHEMA_SQL" >/dev/null

    # Node server: dependencies from package-lock.json, installed when missing or out of date.
    if [ ! -f "$SERVER_DIR/node_modules/.package-lock.json" ] \
        || [ "$SERVER_DIR/package-lock.json" -nt "$SERVER_DIR/node_modules/.package-lock.json" ]; then
        say "installing the server's npm packages"
        (cd "$SERVER_DIR" && npm ci --no-audit --no-fund --loglevel=error) || die "npm ci failed"
    fi
    if node_pid >/dev/null; then
        say "server already running (pid $(node_pid))"
    else
        if server_answers; then
            die "something else already answers on 127.0.0.1:$STUB_PORT"
        fi
        say "starting the stand-in server on 127.0.0.1:$STUB_PORT (log: $NODE_LOG)"
        (
            cd "$SERVER_DIR"
            STUB_PORT=$STUB_PORT PGHOST=127.0.0.1 PGPORT=$PG_PORT PGDATABASE=$PG_DB PGUSER=$PG_USER \
                nohup node server.js >>"$NODE_LOG" 2>&1 </dev/null &
            echo $! >"$NODE_PID"
        )
    fi
    local i
    for i in $(seq 1 60); do
        if server_answers; then say "ready: http://127.0.0.1:$STUB_PORT"; return 0; fi
        node_pid >/dev/null || { tail -n 20 "$NODE_LOG" >&2; die "the server exited (log: $NODE_LOG)"; }
        sleep 0.5
    done
    tail -n 20 "$NODE_LOG" >&2
    die "the server did not answer within 30 s (log: $NODE_LOG)"
}

stop() {
    local pid i
    if pid=$(node_pid); then
        say "stopping the stand-in server (pid $pid)"
        kill "$pid" 2>/dev/null || true
        for i in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$NODE_PID"
    local bin
    bin=$(pg_bin)
    if [ -n "$bin" ] && pg_running "$bin"; then
        say "stopping PostgreSQL"
        as_pg "$bin/pg_ctl" stop -D "$PGDATA" -m fast -w >/dev/null || true
    fi
    say "stopped"
}

status() {
    local bin ok=0 pid
    bin=$(pg_bin)
    if [ -n "$bin" ] && pg_running "$bin"; then
        say "PostgreSQL running on 127.0.0.1:$PG_PORT (data: $PGDATA)"
    else
        say "PostgreSQL not running"; ok=3
    fi
    if pid=$(node_pid); then
        if server_answers; then say "server running (pid $pid) on http://127.0.0.1:$STUB_PORT (log: $NODE_LOG)"
        else say "server process $pid runs but does not answer (log: $NODE_LOG)"; ok=3; fi
    else
        say "server not running"; ok=3
    fi
    return $ok
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status) status ;;
    *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
