#!/usr/bin/env bash
# Makes ready the servers the tests run against, when they are not up yet: memcached (Debian's
# package) on 127.0.0.1:11211, dynalite (a DynamoDB-compatible server from npm) on 127.0.0.1:4567,
# and waits for the MariaDB that this machine runs on 127.0.0.1:3306.
set -e
here=$(cd "$(dirname "$0")" && pwd)

up() { timeout 1 bash -c "</dev/tcp/127.0.0.1/$1" 2>/dev/null; }
wait_for() {
    for _ in $(seq 60); do up "$1" && return 0; sleep 1; done
    echo "$2 is not up on 127.0.0.1:$1" >&2
    return 1
}

if ! up 11211; then
    command -v memcached >/dev/null || { apt-get update -qq && apt-get install -y -qq memcached >/dev/null; }
    memcached -d -u root -l 127.0.0.1 -p 11211
fi
if ! up 4567; then
    (cd "$here" && npm install --no-audit --no-fund --silent)
    nohup "$here/node_modules/.bin/dynalite" --host 127.0.0.1 --port 4567 \
        --createTableMs 0 --deleteTableMs 0 >/tmp/dynalite.log 2>&1 &
fi
wait_for 11211 memcached
wait_for 4567 dynalite
wait_for 3306 MariaDB
