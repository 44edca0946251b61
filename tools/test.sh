#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric: prepares the AARs in the local Maven
# repository (idempotent), then `mvn test`.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN=${MVN:-mvn}
MVN="$MVN" bash tools/setup-android-m2.sh
$MVN -B -Dstyle.color=never test "$@"
