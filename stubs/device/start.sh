#!/usr/bin/env bash
# The start: builds if needed, then runs stubs/device's DeviceSession (backend stand-in, the app under Robolectric, one device action a line on stdin; README "The start").
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
cd "$root"
mvn_() { mvn -B -q -o "$@" >&2 || mvn -B -q "$@" >&2; }

session=app/target/test-classes/com/obvalin/device/DeviceSession.class
if [ ! -f "$session" ] || [ -n "$(find src stubs pom.xml app/pom.xml aars/pom.xml -newer "$session" -type f -print -quit)" ]; then
  mvn_ test-compile
fi
classpath=app/target/device.classpath
if [ ! -f "$classpath" ] || [ app/pom.xml -nt "$classpath" ]; then
  mvn_ dependency:build-classpath -pl app -Dmdep.outputFile="$root/$classpath"
fi
# The test-only AARs that surefire adds, and surefire's JVM options.
test_aars=$(sed -n 's:.*<additionalClasspathElement>${aar.test.dir}/\(.*\)</additionalClasspathElement>.*:aars/target/test-only/\1:p' app/pom.xml | paste -sd:)
argline=$(sed -n 's:.*<argLine>\(.*\)</argLine>.*:\1:p' app/pom.xml)

# The backend: the stubs/backend class with a static start(port, seedPath), seeded from the data file beside it.
backend_src=$(grep -rlE 'static .*start\(' stubs/backend --include='*.java' 2>/dev/null | head -1 || true)
backend=; seed=${SEED:-}
if [ -n "$backend_src" ]; then
  backend=$(sed -n 's/^package \(.*\);.*/\1/p' "$backend_src" | head -1).$(basename "$backend_src" .java)
  [ -n "$seed" ] || seed=$(find "$(dirname "$backend_src")" stubs/backend -maxdepth 1 -type f ! -name '*.java' ! -name '*.md' 2>/dev/null | head -1)
fi

graphics=
[ "$(uname -m)" = x86_64 ] && graphics=-Drobolectric.graphicsMode=NATIVE   # native graphics (for `shot`) exists for x86_64 only

# shellcheck disable=SC2086
exec java -cp "app/target/test-classes:app/target/classes:$(cat "$classpath"):$test_aars" $argline $graphics \
  -Ddevice.backend="$backend" -Ddevice.seed="$seed" com.obvalin.device.DeviceSession
