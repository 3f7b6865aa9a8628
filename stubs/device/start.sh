#!/usr/bin/env bash
# The start: builds if needed, then runs stubs/device's DeviceSession (the backend stand-in, the app under Robolectric, one device action a line on stdin; README "The start"). Argument: a seed file (default stubs/backend/seed.json).
set -euo pipefail
seed=(); [ $# -gt 0 ] && seed=("$(realpath "$1")")
root=$(cd "$(dirname "$0")/../.." && pwd)
cd "$root"
mvn_() { mvn -B -q -o "$@" </dev/null >&2 || mvn -B -q "$@" </dev/null >&2; }

session=app/target/test-classes/com/obvalin/device/DeviceSession.class
if [ ! -f "$session" ] || [ -n "$(find src stubs pom.xml app/pom.xml aars/pom.xml -newer "$session" -type f -print -quit)" ]; then
  mvn_ test-compile
fi
classpath=app/target/device.classpath
if [ ! -f "$classpath" ] || [ app/pom.xml -nt "$classpath" ]; then
  # with the aars module in the reactor (-am): the app names it, and a clean machine never installed it; a relative outputFile is each module's own
  mvn_ dependency:build-classpath -pl app -am -Dmdep.outputFile=target/device.classpath
fi
# The test-only AARs that surefire adds, and surefire's JVM options.
test_aars=$(sed -n 's:.*<additionalClasspathElement>${aar.test.dir}/\(.*\)</additionalClasspathElement>.*:aars/target/test-only/\1:p' app/pom.xml | paste -sd:)
argline=$(sed -n 's:.*<argLine>\(.*\)</argLine>.*:\1:p' app/pom.xml)

graphics=
[ "$(uname -m)" = x86_64 ] && graphics=-Drobolectric.graphicsMode=NATIVE   # native graphics (for `shot`) exists for x86_64 only

# shellcheck disable=SC2086
# java.io opened too: content Uris hand out file descriptors (camera output, picked files).
exec java -cp "app/target/test-classes:app/target/classes:$(cat "$classpath"):$test_aars" $argline --add-opens java.base/java.io=ALL-UNNAMED $graphics \
  com.obvalin.device.DeviceSession "${seed[@]}"
