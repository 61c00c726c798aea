#!/usr/bin/env bash
# Stands in for the app's API server, which can't be had here: builds and starts the stub server.
# Usage: bash stubs/server/run.sh [port]   (default 8731, the port of the app's api_base_url)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
jar="$HOME/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar"
if [ ! -f "$jar" ]; then
  (cd "$here/../.." && mvn -q dependency:get -Dartifact=com.alibaba:fastjson:1.2.83)
fi
out="${TMPDIR:-/tmp}/abus-stubserver"
mkdir -p "$out/stubserver"
javac -encoding UTF-8 --release 8 -cp "$jar" -d "$out" "$here"/stubserver/*.java
cp "$here/stubserver/data.json" "$out/stubserver/"
exec java -cp "$out:$jar" stubserver.ApiServer "${1:-8731}"
