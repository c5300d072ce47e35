#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in server (stubs/unnamed/StandInServer.java) on 127.0.0.1:8765
# and opens the MIDlet in MicroEmulator's Swing window. Without a DISPLAY it starts Xvfb on :99;
# look at the window with: import -display :99 -window root shot.png
# Usage: bash stubs/run.sh [user password]   (the key card login the stand-in accepts)
set -eu
cd "$(dirname "$0")/.."
user=${1:-10001}
password=${2:-2024}
mvn -q package -DskipTests
mvn -q exec:exec@standin -Dstandin.user="$user" -Dstandin.password="$password" &
server=$!
trap 'kill $server 2>/dev/null; [ -n "${xvfb:-}" ] && kill $xvfb 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 480x640x24 & xvfb=$!
    export DISPLAY=:99
fi
until (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; do sleep 1; done
mvn -q exec:exec@window
