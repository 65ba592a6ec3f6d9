#!/usr/bin/env bash
# Starts what the service needs around it (stand-ins for its production neighbours): redis, rabbitmq,
# an Elasticsearch 8.15 node with IK analyzer stand-ins, and the maker's-services stand-in. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."
LOGS=stubs/run-logs
mkdir -p "$LOGS"

fail() { echo "start.sh: $1" >&2; [ -f "${2:-}" ] && tail -n 40 "$2" >&2; exit 1; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
redis_up() { [ "$(redis-cli ping 2>/dev/null)" = PONG ]; }
es_up() { curl -sf -o /dev/null http://127.0.0.1:9200/_cluster/health; }
# wait_for SECONDS LOG CHECK... : run CHECK once a second until it succeeds
wait_for() {
  local secs=$1 log=$2; shift 2
  for _ in $(seq "$secs"); do "$@" && return 0; sleep 1; done
  fail "timed out waiting for: $*" "$log"
}
# build DIR STAMP NAME : mvn package when STAMP is missing or older than the sources
build() {
  if [ ! -e "$2" ] || [ -n "$(find "$1/pom.xml" "$1/src" -newer "$2" -print -quit 2>/dev/null)" ]; then
    mvn -q -B -f "$1/pom.xml" package -DskipTests >"$LOGS/$3-build.log" 2>&1 || fail "$3 build failed" "$LOGS/$3-build.log"
    touch "$2"
  fi
}

# Debian packages for whatever is missing
missing=()
for cmd_pkg in redis-server:redis-server rabbitmq-server:rabbitmq-server mvn:maven java:openjdk-17-jdk-headless curl:curl; do
  command -v "${cmd_pkg%%:*}" >/dev/null || missing+=("${cmd_pkg#*:}")
done
if [ ${#missing[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  { apt-get update && apt-get install -y --no-install-recommends "${missing[@]}"; } >"$LOGS/apt.log" 2>&1 \
    || fail "apt-get install ${missing[*]} failed" "$LOGS/apt.log"
fi

# redis
if ! redis_up; then
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --dir /tmp --logfile "$PWD/$LOGS/redis.log" >/dev/null
  wait_for 30 "$LOGS/redis.log" redis_up
fi
echo "redis ready on 127.0.0.1:6379"

# rabbitmq (guest/guest on localhost)
if ! port_open 5672; then
  rabbitmq-server -detached
  wait_for 120 "/var/log/rabbitmq/rabbit@$(hostname -s).log" port_open 5672
fi
echo "rabbitmq ready on 127.0.0.1:5672 (guest/guest)"

# Elasticsearch
if ! es_up; then
  ES=stubs/elasticsearch
  build $ES $ES/target/elasticsearch-stand-in-1.0.jar elasticsearch
  nohup java -Xms256m -Xmx512m -cp "$ES/target/classes:$ES/target/lib/*" stubs.ElasticsearchStandIn 9200 \
    </dev/null >"$LOGS/elasticsearch.log" 2>&1 &
  wait_for 120 "$LOGS/elasticsearch.log" es_up
fi
echo "elasticsearch ready on http://127.0.0.1:9200"

# the maker's services stand-in
if ! port_open 18081; then
  [ -f stubs/services/pom.xml ] || fail "stubs/services/pom.xml is missing"
  build stubs/services stubs/services/target/stand-ins.jar services
  nohup java -jar stubs/services/target/stand-ins.jar </dev/null >"$LOGS/services.log" 2>&1 &
fi
for p in 18081 18082 18083 18084; do wait_for 120 "$LOGS/services.log" port_open $p; done
echo "services stand-in ready on 127.0.0.1:18081-18084"
