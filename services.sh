#!/usr/bin/env bash
# Starts and stops what the app reaches on this machine: PostgreSQL (a private cluster), parse-server
# (server/) and the SkinCheck API stand-in (stubs/api).
#   ./services.sh start | stop | run COMMAND...   (run: start, run the command, stop, keep its exit code)
set -u
here=$(cd "$(dirname "$0")" && pwd)
state=${SERVICES_STATE:-$here/.services}
export SERVICES_STATE=$state
pg_port=5433
parse_port=1337
api_port=8089
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
# The cluster's folder must be reachable by the postgres user, wherever the project lies.
pgdata=${SERVICES_PGDATA:-/tmp/skincheck-pg}

wait_for() { # url
  for _ in $(seq 1 120); do curl -sf "$1" > /dev/null && return 0; sleep 0.5; done
  echo "services: $1 did not answer" >&2; return 1
}

start() {
  mkdir -p "$state"
  [ -d "$here/server/node_modules" ] || (cd "$here/server" && npm ci --no-audit --no-fund) || return 1
  if [ ! -d "$pgdata" ]; then
    mkdir -p "$pgdata" && chown postgres "$pgdata"
    runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" --auth=trust -U postgres > "$state/initdb.log" || return 1
  fi
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$pgdata/server.log" -w \
    -o "-p $pg_port -k /tmp -c listen_addresses=127.0.0.1" start > /dev/null || return 1
  "$pgbin/psql" -h 127.0.0.1 -p $pg_port -U postgres -tc "select 1 from pg_database where datname='parse'" | grep -q 1 \
    || "$pgbin/createdb" -h 127.0.0.1 -p $pg_port -U postgres parse || return 1
  # From the state folder: parse-server keeps its files there
  (cd "$state" && PARSE_PORT=$parse_port PARSE_SERVER_LOGS_FOLDER="$state/logs" exec nohup node "$here/server/index.js" > "$state/parse.log" 2>&1) &
  echo $! > "$state/parse.pid"
  nohup node "$here/stubs/api/server.js" $api_port "$state/submissions" > "$state/api.log" 2>&1 &
  echo $! > "$state/api.pid"
  wait_for "http://127.0.0.1:$parse_port/parse/health" && wait_for "http://127.0.0.1:$api_port/hazard"
}

stop() {
  for p in api parse; do
    [ -f "$state/$p.pid" ] && kill "$(cat "$state/$p.pid")" 2> /dev/null
    rm -f "$state/$p.pid"
  done
  [ -f "$pgdata/postmaster.pid" ] && runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -w stop > /dev/null
  return 0
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  run) shift; start || { stop; exit 1; }; "$@"; rc=$?; stop; exit $rc ;;
  *) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac
