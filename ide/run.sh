#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the com.zaltenex plug-in from plugins/ (needs a DISPLAY).
# Usage: ide/run.sh [--build] [Eclipse arguments ...]
#   --build   first builds the plug-in and the host: mvn -f ide/pom.xml package -Dmaven.test.skip=true
# Environment: JAVA (default $JAVA_HOME/bin/java), WORKSPACE (default ide/workspace)
# Started with the Equinox launcher jar: the JVM exits when the workbench closes.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
java=${JAVA:-${JAVA_HOME:+$JAVA_HOME/bin/}java}
if [ "${1:-}" = --build ]; then
  shift
  mvn -B -q -f "$here/pom.xml" package -Dmaven.test.skip=true
fi
"$here/gen-config.sh" >/dev/null
launcher=$(ls "$here"/plugins/org.eclipse.equinox.launcher-*.jar 2>/dev/null | head -1)
[ -n "$launcher" ] || { echo "plugins/ not built: run ide/run.sh --build" >&2; exit 1; }
exec "$java" -Xms256m -Xmx2g --add-modules=ALL-SYSTEM \
  -jar "$launcher" \
  -install "$here" \
  -configuration "$here/configuration" \
  -data "${WORKSPACE:-$here/workspace}" \
  -application org.eclipse.ui.ide.workbench \
  -product org.eclipse.platform.ide \
  -consoleLog -nosplash -clean "$@"
