#!/usr/bin/env bash
# Starts the product as a user runs it: builds the bundles, starts the stand-in snippet server (stubs/) on
# localhost:$MIRAFEN_PORT (8765), assembles Eclipse 4.34 with JDT from Maven Central jars (eclipse-host/) in run/,
# installs the three bundles (com.mirafen.client as a folder, its settings pointing at the server) and starts
# Eclipse on $DISPLAY. Stored logins and the workspace stay in run/ across starts.
# usage: run.sh [extra bundle folder or jar ...]
# env: MIRAFEN_PORT, MIRAFEN_RUN_DIR (instead of run/), MIRAFEN_TEST_RUN=1 (the tests': no build, no WebKit install)
set -eu
top=$(cd "$(dirname "$0")" && pwd)
out="${MIRAFEN_RUN_DIR:-$top/run}"
port=${MIRAFEN_PORT:-8765}
: "${DISPLAY:?set DISPLAY to an X display, e.g. Xvfb :77 & DISPLAY=:77}"

# SWT's Browser (the OneAll login) needs WebKitGTK; without it the login dialog hides that part.
if [ -z "${MIRAFEN_TEST_RUN:-}" ] && ! dpkg -s libwebkit2gtk-4.1-0 >/dev/null 2>&1 && [ "$(id -u)" = 0 ]; then
  (apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q libgtk-3-0 libwebkit2gtk-4.1-0) >/dev/null || true
fi

[ -n "${MIRAFEN_TEST_RUN:-}" ] || mvn -B -q -f "$top/pom.xml" install -DskipTests
mkdir -p "$out" && cd "$out"
rm -rf plugins wrapped bundles && mkdir -p wrapped bundles configuration
mvn -B -q -f "$top/eclipse-host/pom.xml" dependency:copy-dependencies -DoutputDirectory="$out/plugins"

# the stand-in snippet server, unless one listens already
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  java -cp "$top/stubs/target/stubs-1.0.0.jar:$(ls plugins/gson-*.jar)" com.mirafen.stubserver.SnippetServer "$port" > server.log 2>&1 &
fi

# The few plain Maven jars that Eclipse bundles require get OSGi manifests.
has_bsn() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName:'; }
batikver=$(ls plugins/batik-css-*.jar | sed 's/.*batik-css-\(.*\)\.jar/\1/')
python3 "$top/eclipse-host/wrap_batik.py" plugins "wrapped/org.apache.batik.css_$batikver.jar" >/dev/null
for j in plugins/commonmark-[0-9]*.jar plugins/commonmark-ext-gfm-tables-*.jar plugins/commons-logging-*.jar plugins/commons-jxpath-*.jar; do
  [ -e "$j" ] || continue
  v=$(basename "$j" .jar | sed 's/.*-\([0-9][0-9.]*\)$/\1/'); v3=$(echo "$v.0.0" | cut -d. -f1-3)
  case "$(basename "$j")" in
    commonmark-ext-gfm-tables-*) bsn=org.commonmark-gfm-tables ;;
    commonmark-*)                bsn=org.commonmark ;;
    commons-logging-*)           bsn=org.apache.commons.logging ;;
    commons-jxpath-*)            bsn=org.apache.commons.jxpath ;;
  esac
  if ! has_bsn "$j" || [ "$bsn" = org.apache.commons.jxpath ]; then
    python3 "$top/eclipse-host/wrap_jar.py" "$j" "wrapped/${bsn}_$v3.jar" "$bsn" "$v3" >/dev/null
    rm "$j"
  fi
done

# the project's bundles; the client unpacked, since the plug-in reads its settings as files
unzip -q "$top/com.mirafen.client/target/com.mirafen.client-1.0.0.jar" -d bundles/com.mirafen.client_1.0.0
sed -i "s#^siteBasePath=.*#siteBasePath=http://localhost:$port/#" bundles/com.mirafen.client_1.0.0/mirafen.properties
cp "$top/com.mirafen.ui.swt/target/com.mirafen.ui.swt-1.0.0.jar" "$top/com.mirafen.plugin/target/com.mirafen.plugin-1.0.0.jar" bundles/

# configuration/config.ini: every bundle by reference; a few started early.
bsn_of() { if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null; fi \
           | tr -d '\r' | awk '/^Bundle-SymbolicName:/{sub(/^Bundle-SymbolicName: */,""); sub(/;.*/,""); print; exit}' || true; }
entries=(); osgi=""; launcher=""
for j in "$out"/plugins/*.jar "$out"/wrapped/*.jar "$out"/bundles/* "$@"; do
  j=$(realpath "$j"); bsn=$(bsn_of "$j")
  case "$bsn" in
    "") continue ;;
    org.eclipse.osgi) osgi=$j; continue ;;
    org.eclipse.equinox.launcher) launcher=$j; continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) entries+=("reference:file:$j@2:start") ;;
    org.eclipse.core.runtime) entries+=("reference:file:$j@start") ;;
    *) entries+=("reference:file:$j") ;;
  esac
done
{ echo "osgi.bundles=$(IFS=,; echo "${entries[*]}" | sed 's/,/,\\\n  /g')"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > configuration/config.ini

# Stored passwords go to Eclipse's secure storage in run/, encrypted with a master password made here once,
# readable by this user alone.
[ -s secure_storage.key ] || (umask 077 && head -c 32 /dev/urandom | base64 > secure_storage.key)

# the launcher looks for the framework as plugins/org.eclipse.osgi_VERSION.jar
ln -sf "$osgi" "plugins/$(basename "$osgi" | sed 's/^org.eclipse.osgi-/org.eclipse.osgi_/')"
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java -Xmx2g -cp "$launcher" org.eclipse.equinox.launcher.Main -install "$out" -clean \
  -configuration "file:$out/configuration/" -data "$out/workspace" -application org.eclipse.ui.ide.workbench -consoleLog \
  -eclipse.keyring "$out/secure_storage" -eclipse.password "$out/secure_storage.key"
