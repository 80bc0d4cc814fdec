#!/usr/bin/env bash
# Builds the plug-in and the host with Maven, then runs the JUnit 5 tests of the test fragment com.zaltenex.tests
# (ide/tests) INSIDE a real Eclipse IDE workbench under Xvfb, prints the test report, and exits with the tests' result
# (0 = at least one test ran and none failed). The last line printed is "N passed, N failed[, N skipped]".
#
# Usage: ide/run-tests.sh [--no-build] [-Dkey=value ...]
#   --no-build   skip "mvn -f ide/pom.xml clean package -Dmaven.test.skip=true" (use the jars already built)
#   -D...        passed to the Eclipse JVM, e.g. -Dtests.include='.*Editor.*' (regex on test class names) or
#                -Djunit.jupiter.execution.timeout.default='30 s'
# Environment: JAVA (java binary, default: $JAVA_HOME/bin/java), TIMEOUT (seconds for the Eclipse run, default 600),
#              MVN_ARGS (extra Maven arguments, e.g. -o)
set -uo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"
java=${JAVA:-${JAVA_HOME:+$JAVA_HOME/bin/}java}
timeout_s=${TIMEOUT:-600}
build=1
jvm_props=()
for arg in "$@"; do
  case "$arg" in
    --no-build) build= ;;
    -D*) jvm_props+=("$arg") ;;
    *) echo "unknown argument: $arg" >&2; exit 2 ;;
  esac
done
now() { date +%s.%N; }
secs() { awk -v a="$1" -v b="$(now)" 'BEGIN { printf "%.1f", b - a }'; }
t_all=$(now)

# 1. build: the bundle, plugins/ (the product's bundles) and the test fragment (unit tests: see README)
if [ -n "$build" ]; then
  t=$(now)
  # shellcheck disable=SC2086
  if ! mvn -B -q ${MVN_ARGS:-} -f "$here/pom.xml" clean package -Dmaven.test.skip=true >"$here/build.log" 2>&1; then
    tail -50 "$here/build.log"; echo "ERROR: Maven build failed (build.log)"; exit 1
  fi
  echo "== build: mvn -f ide/pom.xml clean package: $(secs "$t") s"
fi
fragment=$(ls "$here"/tests/target/com.zaltenex.tests-*.jar 2>/dev/null | head -1)
[ -n "$fragment" ] || { echo "ERROR: tests/target/com.zaltenex.tests-*.jar missing (build first)"; exit 1; }

# 2. a fresh run folder: OSGi configuration (product bundles + test fragment), workspace, logs, report
run=$here/target/test-run
rm -rf "$run"; mkdir -p "$run"
"$here/gen-config.sh" "$here/plugins" "$run/configuration" "$fragment" >/dev/null || exit 1
launcher=$(ls "$here"/plugins/org.eclipse.equinox.launcher-*.jar 2>/dev/null | head -1)
[ -n "$launcher" ] || { echo "ERROR: plugins/org.eclipse.equinox.launcher-*.jar missing"; exit 1; }

# 3. Xvfb on a free display: -displayfd makes Xvfb pick one and write its number once it accepts connections
xvfb_pid= ; ecl_pid=
cleanup() {
  if [ -n "$ecl_pid" ] && kill -0 "$ecl_pid" 2>/dev/null; then
    kill "$ecl_pid" 2>/dev/null; sleep 3; kill -9 "$ecl_pid" 2>/dev/null
  fi
  if [ -n "$xvfb_pid" ] && kill -0 "$xvfb_pid" 2>/dev/null; then
    kill "$xvfb_pid" 2>/dev/null; sleep 0.5; kill -9 "$xvfb_pid" 2>/dev/null
  fi
  wait 2>/dev/null
}
trap cleanup EXIT
trap 'exit 130' INT TERM
Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$run/xvfb.display" >"$run/xvfb.log" 2>&1 &
xvfb_pid=$!
for ((i = 0; i < 100; i++)); do
  [ -s "$run/xvfb.display" ] && break
  kill -0 "$xvfb_pid" 2>/dev/null || break
  sleep 0.1
done
[ -s "$run/xvfb.display" ] || { cat "$run/xvfb.log"; echo "ERROR: Xvfb did not start"; exit 1; }
display=:$(head -1 "$run/xvfb.display")
echo "== Xvfb $display (pid $xvfb_pid)"

# 4. Eclipse: the IDE workbench wrapped by the test application of the fragment. Started through the Equinox
#    launcher (it finds the framework through osgi.framework in config.ini), which stops the framework when the
#    application returns and then calls System.exit(<the application's Integer result>).
t=$(now)
DISPLAY=$display NO_AT_BRIDGE=1 "$java" -Xms256m -Xmx2g --add-modules=ALL-SYSTEM \
  -Dtests.report="$run/report.txt" \
  "${jvm_props[@]}" \
  -jar "$launcher" \
  -install "$here" \
  -configuration "$run/configuration" \
  -data "$run/workspace" \
  -application com.zaltenex.tests.junit \
  -product org.eclipse.platform.ide \
  -consoleLog -nosplash -clean >"$run/eclipse.log" 2>&1 &
ecl_pid=$!
echo "== Eclipse (pid $ecl_pid): $("$java" -version 2>&1 | head -1), timeout ${timeout_s} s, log $run/eclipse.log"

# 5. wait for it to end by itself (the test application closes the workbench), or kill it at the timeout
timed_out=
for ((i = 0; i < timeout_s * 2; i++)); do
  kill -0 "$ecl_pid" 2>/dev/null || break
  sleep 0.5
done
if kill -0 "$ecl_pid" 2>/dev/null; then
  timed_out=1
  echo "ERROR: Eclipse still running after ${timeout_s} s - killing pid $ecl_pid"
  kill "$ecl_pid"; sleep 5; kill -9 "$ecl_pid" 2>/dev/null
fi
wait "$ecl_pid" 2>/dev/null; ecl_rc=$?
ecl_pid=
echo "== Eclipse exited with $ecl_rc after $(secs "$t") s"
kill "$xvfb_pid" 2>/dev/null; wait "$xvfb_pid" 2>/dev/null; xvfb_pid=

# 6. the report, and the verdict: Eclipse's exit code (= the tests' result) cross-checked with the summary line
summary_re='^[0-9]+ passed, [0-9]+ failed(, [0-9]+ skipped)?$'
summary=$(grep -E "$summary_re" "$run/report.txt" 2>/dev/null | tail -1)
if [ -s "$run/report.txt" ]; then
  echo "== test report ($run/report.txt):"
  grep -Ev "$summary_re" "$run/report.txt"
fi
rc=$ecl_rc
if [ -n "$timed_out" ]; then
  rc=124
elif [ -z "$summary" ]; then
  [ "$rc" -ne 0 ] || rc=1
elif [ "$rc" -eq 0 ] && ! [[ "$summary" =~ ^[0-9]+\ passed,\ 0\ failed ]]; then
  rc=1
fi
if [ "$rc" -ne 0 ] && [ -z "$summary" ]; then   # no result at all: show why
  echo "== last lines of $run/eclipse.log:"
  tail -40 "$run/eclipse.log"
fi
echo "== total $(secs "$t_all") s, exit code $rc"
if [ -n "$summary" ]; then
  echo "$summary"
else
  echo "ERROR: the tests did not report a result"
fi
exit "$rc"
