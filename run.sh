#!/usr/bin/env bash
# Builds SmsBox and starts it in MicroEmulator's window (240x320), with the stand-ins of stubs/:
# the content/shop/statistics server on 127.0.0.1:8765 (also the HTTP proxy, so the statistics
# address in the code reaches it), the SMS network (messages go to outbox.txt) and the ALSA null
# sound device. Record stores stay under ~/.microemulator between starts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/host.cp
java -cp target/test-classes stubs.ContentServer 8765 stubs/data &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH="$PWD/stubs/asound.conf" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765 -Dsms.outbox="$PWD/outbox.txt" \
  -cp "target/test-classes:$(cat target/host.cp):target/SmsBox.jar" \
  org.microemu.app.Main --resizableDevice 240 320 --propertiesjad src/main/jad/SmsBox.jad box.SmsBox
