#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric (its host here). Prints the screen's texts;
# with a PNG path it also writes a picture of the screen (native graphics: x86-64 Linux only).
# Usage: ./run-app.sh [screenshot.png] [seconds to let it run]
set -euo pipefail
cd "$(dirname "$0")"
args=(-q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.seconds="${2:-0}")
if [ -n "${1:-}" ]; then
  args+=(-Dapp.screenshot="$(realpath -m "$1")" -Drobolectric.graphicsMode=NATIVE)
fi
mvn "${args[@]}"
cat target/surefire-reports/com.milevo.admin.LaunchApp-output.txt
