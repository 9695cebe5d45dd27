#!/usr/bin/env bash
# Starts the two stand-ins (conversion server on 8090, platform services on 8091), then med-process on 8083.
set -euo pipefail
cd "$(dirname "$0")"
[ -f 001_process/target/med-process.jar ] || mvn -B -q -DskipTests package
mkdir -p data
[ -d data/platform ] || cp -r stubs/data data/platform
java -cp stubs/target/classes stubs.ConversionServer 8090 > data/conversion-server.log 2>&1 &
CONV=$!
java -cp stubs/target/classes stubs.PlatformServices 8091 data/platform > data/platform-services.log 2>&1 &
PLAT=$!
trap 'kill $CONV $PLAT 2>/dev/null' EXIT
java -jar 001_process/target/med-process.jar "$@"
