#!/usr/bin/env bash
# Builds the plug-in and the host with Maven, then runs the JUnit 5 tests of the test fragment com.zaltenex.tests
# (ide/tests) INSIDE a real Eclipse IDE workbench under Xvfb, in two sessions (each its own Eclipse, workspace and
# user home; the web server and Derby get free local ports through the workspace preferences):
#   gate  a normal start: the licence gate (refusing licence-server stand-in) opens the setup wizard, the harness
#         cancels it as a user would, and the tests tagged "gate" check that the designer is locked;
#   jobs  a start without the early startup of com.zaltenex (tests/plugin_customization.ini); the other tests, whose
#         fixture BehindTheGate continues the start as after a passed gate.
# Prints each session's report and exits with the result (0 = tests ran and none failed). The last line printed is the
# sum of both sessions: "N passed, N failed[, N skipped]" (a session without a result counts as one failure).
#
# Usage: ide/run-tests.sh [--no-build] [--session=gate|jobs] [-Dkey=value ...]
#   --no-build   skip "mvn -f ide/pom.xml clean package -Dmaven.test.skip=true" (use the jars already built)
#   --session=S  run only session S
#   -D...        passed to the Eclipse JVM, e.g. -Dtests.include='.*Editor.*' (regex on test class names; with
#                --session=jobs) or -Djunit.jupiter.execution.timeout.default='30 s'
# Environment: JAVA (java binary, default: $JAVA_HOME/bin/java), TIMEOUT (seconds per Eclipse session, default 300),
#              MVN_ARGS (extra Maven arguments, e.g. -o)
set -uo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"
java=${JAVA:-${JAVA_HOME:+$JAVA_HOME/bin/}java}
timeout_s=${TIMEOUT:-300}
build=1
sessions=(gate jobs)
jvm_props=()
for arg in "$@"; do
  case "$arg" in
    --no-build) build= ;;
    --session=gate|--session=jobs) sessions=("${arg#--session=}") ;;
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
fragment=$(ls "$here"/tests/target/com.zaltenex.tests-*.jar 2>/dev/null | grep -v -- '-app\.jar$' | head -1)
app=$(ls "$here"/tests/target/com.zaltenex.tests-*-app.jar 2>/dev/null | head -1)
[ -n "$fragment" ] && [ -n "$app" ] || { echo "ERROR: tests/target/com.zaltenex.tests-*.jar missing (build first)"; exit 1; }
launcher=$(ls "$here"/plugins/org.eclipse.equinox.launcher-*.jar 2>/dev/null | head -1)
[ -n "$launcher" ] || { echo "ERROR: plugins/org.eclipse.equinox.launcher-*.jar missing"; exit 1; }
base=$here/target/test-run
rm -rf "$base"; mkdir -p "$base"

# 2. Xvfb on a free display, shared by the sessions: -displayfd makes Xvfb pick one and write its number once it
#    accepts connections
xvfb_pid= ; ecl_pid=
descendants() { local c; for c in $(ps -o pid= --ppid "$1" 2>/dev/null); do echo "$c"; descendants "$c"; done; }
kill_eclipse() { # by PID: Eclipse, then the processes it started (the Derby network server)
  local kids; kids=$(descendants "$ecl_pid")
  kill "$ecl_pid" 2>/dev/null; sleep 3; kill -9 "$ecl_pid" 2>/dev/null
  for k in $kids; do kill "$k" 2>/dev/null; done
}
cleanup() {
  if [ -n "$ecl_pid" ] && kill -0 "$ecl_pid" 2>/dev/null; then
    kill_eclipse
  fi
  if [ -n "$xvfb_pid" ] && kill -0 "$xvfb_pid" 2>/dev/null; then
    kill "$xvfb_pid" 2>/dev/null; sleep 0.5; kill -9 "$xvfb_pid" 2>/dev/null
  fi
  wait 2>/dev/null
}
trap cleanup EXIT
trap 'exit 130' INT TERM
Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$base/xvfb.display" >"$base/xvfb.log" 2>&1 &
xvfb_pid=$!
for ((i = 0; i < 100; i++)); do
  [ -s "$base/xvfb.display" ] && break
  kill -0 "$xvfb_pid" 2>/dev/null || break
  sleep 0.1
done
[ -s "$base/xvfb.display" ] || { cat "$base/xvfb.log"; echo "ERROR: Xvfb did not start"; exit 1; }
display=:$(head -1 "$base/xvfb.display")
echo "== Xvfb $display (pid $xvfb_pid)"

# 3. one session: a fresh run folder (OSGi configuration = product bundles + test fragment + test application bundle,
#    workspace, user home, logs, report), Eclipse = the IDE workbench wrapped by the test application, started through the
#    Equinox launcher (it stops the framework when the application returns and then calls System.exit(<the
#    application's Integer result>)); waits for it to end by itself, or kills it at the timeout.
summary_re='^[0-9]+ passed, [0-9]+ failed(, [0-9]+ skipped)?$'
total_passed=0; total_failed=0; total_skipped=0; rc_all=0
run_session() {
  local name=$1 run=$base/$1 t timed_out= ecl_rc rc summary ports extra=()
  mkdir -p "$run/home" "$run/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings"
  "$here/gen-config.sh" "$here/plugins" "$run/configuration" "$fragment" "$app" >/dev/null || return 1
  ports=$(python3 -c 'import socket
s = [socket.socket() for _ in range(2)]
for x in s: x.bind(("127.0.0.1", 0))
print(*[x.getsockname()[1] for x in s])')
  set -- $ports
  printf 'eclipse.preferences.version=1\ndb_port=%s\nwebserver.port=%s\n' "$1" "$2" \
    >"$run/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.zaltenex.prefs"
  [ "$name" = jobs ] && extra=(-pluginCustomization "$here/tests/plugin_customization.ini")
  t=$(now)
  DISPLAY=$display NO_AT_BRIDGE=1 "$java" -Xms256m -Xmx2g --add-modules=ALL-SYSTEM \
    -Duser.home="$run/home" \
    -Dtests.session="$name" \
    -Dtests.report="$run/report.txt" \
    "${jvm_props[@]}" \
    -jar "$launcher" \
    -install "$here" \
    -configuration "$run/configuration" \
    -data "$run/workspace" \
    -application com.zaltenex.tests.junit \
    -product org.eclipse.platform.ide \
    "${extra[@]}" \
    -consoleLog -nosplash -clean >"$run/eclipse.log" 2>&1 &
  ecl_pid=$!
  echo "== session $name: Eclipse (pid $ecl_pid), Derby port $1, web server port $2, timeout ${timeout_s} s, log $run/eclipse.log"
  for ((i = 0; i < timeout_s * 2; i++)); do
    kill -0 "$ecl_pid" 2>/dev/null || break
    sleep 0.5
  done
  if kill -0 "$ecl_pid" 2>/dev/null; then
    timed_out=1
    echo "ERROR: Eclipse still running after ${timeout_s} s - killing pid $ecl_pid"
    kill_eclipse
  fi
  wait "$ecl_pid" 2>/dev/null; ecl_rc=$?
  ecl_pid=
  echo "== session $name: Eclipse exited with $ecl_rc after $(secs "$t") s"

  # the report, and the verdict: Eclipse's exit code (= the tests' result) cross-checked with the summary line
  summary=$(grep -E "$summary_re" "$run/report.txt" 2>/dev/null | tail -1)
  [ -s "$run/report.txt" ] && grep -Ev "$summary_re" "$run/report.txt"
  rc=$ecl_rc
  if [ -n "$timed_out" ]; then
    rc=124
  elif [ -z "$summary" ]; then
    [ "$rc" -ne 0 ] || rc=1
  elif [ "$rc" -eq 0 ] && ! [[ "$summary" =~ ^[0-9]+\ passed,\ 0\ failed ]]; then
    rc=1
  fi
  if [ -n "$summary" ]; then
    echo "== session $name: $summary"
    set -- $(echo "$summary" | tr -dc '0-9 ')
    total_passed=$((total_passed + $1)); total_failed=$((total_failed + $2)); total_skipped=$((total_skipped + ${3:-0}))
    [ "$rc" -eq 0 ] || [ "$2" -gt 0 ] || total_failed=$((total_failed + 1))
  else
    echo "== last lines of $run/eclipse.log:"
    tail -40 "$run/eclipse.log"
    echo "ERROR: session $name did not report a result (exit code $rc)"
    total_failed=$((total_failed + 1))
  fi
  [ "$rc" -eq 0 ] || rc_all=$rc
}
for s in "${sessions[@]}"; do
  run_session "$s" || { echo "ERROR: session $s could not be set up"; total_failed=$((total_failed + 1)); rc_all=1; }
done
kill "$xvfb_pid" 2>/dev/null; wait "$xvfb_pid" 2>/dev/null; xvfb_pid=

echo "== total $(secs "$t_all") s, exit code $rc_all"
echo "$total_passed passed, $total_failed failed$( [ "$total_skipped" -gt 0 ] && echo ", $total_skipped skipped")"
exit "$rc_all"
