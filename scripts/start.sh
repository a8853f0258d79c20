#!/usr/bin/env bash
# Starts the app as Android would, with Robolectric as the host, against the stand-ins (README):
# the backend stand-in runs here for the time of the start; the socket.io stand-in runs inside the
# start (start/java/com/android/devicecontrol/StartApp.java). Screens are saved under target/screens.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 stubs/backend/server.py 18080 > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" || true
echo "== what the backend stand-in received and answered (target/backend.log):"
cat target/backend.log
ls target/screens
