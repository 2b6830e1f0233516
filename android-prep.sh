#!/usr/bin/env bash
# Android resources + AAR classes for a plain-Maven build (no Gradle, no Android SDK).
#
# Run by exec-maven-plugin in the generate-sources phase, after maven-dependency-plugin:list
# wrote the resolved AAR graph to target/aars-main.txt / target/aars-test.txt.
# By hand (after one `mvn initialize`):   bash android-prep.sh [project-dir]
#
#  1. installs Debian's aapt + android-framework-res (API 29 framework-res.apk) if missing
#  2. unpacks every AAR to target/aar/<group.artifact-version>/ and its classes.jar (+ libs/*.jar)
#     into target/classes (main scope) or target/test-classes (test-only AARs), which puts
#     them on Maven's compile/test class path
#  3. aapt v1: links src/main/res + every AAR's res/ (first -S wins) against framework-res.apk
#     into target/android/resources.ap_, writes the app's R.java and R.txt
#  4. writes each library's R.java from its own R.txt with the final ids from the app's R.txt
#     (what AGP does; AAR classes.jar files carry no R classes) and compiles all R classes
#     into target/classes
#     (androidx.recyclerview is left out: the sources hold that R class); writes BuildConfig
#  5. writes com/android/tools/test_config.properties (Robolectric binary resources mode)
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
cd "$BASE"
T=$BASE/target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/r
OUT=$T/android
APK=$OUT/resources.ap_

log() { echo "[android-prep] $*"; }
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# ---- 1. tools ---------------------------------------------------------------------------
need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  log "apt-get install ${need[*]}"
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
  $SUDO apt-get update -q >/dev/null
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "${need[@]}" >/dev/null
fi

# ---- 2. AARs ----------------------------------------------------------------------------
# dependency:list lines: "   group:artifact:aar:version:scope:/abs/path/artifact-version.aar"
# (graph order: a library comes before its own dependencies = resource priority order)
aar_lines() { grep -E '^ +[^ :]+:[^ :]+:aar:' "$1" | sed 's/^ *//; s/ .*//' || true; }
mapfile -t main_lines < <(aar_lines "$T/aars-main.txt")
mapfile -t test_lines < <(aar_lines "$T/aars-test.txt")

# dependency set changed since the last run -> drop everything derived from the old set
state=$(printf '%s\n' ${main_lines[@]+"${main_lines[@]}"} ${test_lines[@]+"${test_lines[@]}"} | md5sum | cut -c1-32)
# (or target/classes was wiped without target/aar: unpack again)
if [ "$(cat "$T/aar/.state" 2>/dev/null)" != "$state" ] || [ ! -f "$T/classes/META-INF/.aar-classes" ]; then
  rm -rf "$T/aar" "$OUT" "$T/classes" "$T/test-classes" "$GEN"
  mkdir -p "$T/aar" "$T/classes/META-INF"; echo "$state" > "$T/aar/.state"
  touch "$T/classes/META-INF/.aar-classes"
fi

aar_dir() { # "g:a:aar:v:scope:path" -> target/aar/g.a-v
  local IFS=:; set -- $1; echo "$T/aar/$1.$2-$4"
}
aar_path() { echo "${1#*:*:*:*:*:}"; }

unpack_aar() { # $1 = dependency:list line, $2 = class output dir
  local dir aar name j km
  dir=$(aar_dir "$1"); aar=$(aar_path "$1"); name=$(basename "$dir")
  [ -f "$dir/.unpacked" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir" "$2/META-INF"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' 2>/dev/null || [ $? -eq 11 ]
    # Kotlin module files (kotlinc needs them to see top-level/extension functions such as
    # androidx.core.view.children), renamed so that equal names cannot overwrite each other
    for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      unzip -p "$j" "$km" > "$2/META-INF/$name-$(basename "$km")"
    done
  done
  # AAR resources are written for aapt2; rewrite the aapt2-only forms that aapt v1 rejects:
  #   <id name="x"/>                           -> <item type="id" name="x"/>
  #   <attr format="float" name="android:x"/>  -> <attr name="android:x"/>  (v1: "already defined")
  #   @id/x referenced before its @+id/x       -> @+id/x                    (v1: "No resource found")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#"@id/#"@+id/#g'
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  fi
  touch "$dir/.unpacked"
}

for l in ${main_lines[@]+"${main_lines[@]}"}; do unpack_aar "$l" "$T/classes"; done
n_test=0
for l in ${test_lines[@]+"${test_lines[@]}"}; do
  case "$l" in *:aar:*:test:*) ;; *) continue ;; esac    # compile/runtime ones are done above
  unpack_aar "$l" "$T/test-classes"; n_test=$((n_test + 1))
done
log "${#main_lines[@]} AARs -> target/classes, $n_test test-only AARs -> target/test-classes"

# ---- 3. aapt ----------------------------------------------------------------------------
stamp=$OUT/.stamp
if [ -f "$stamp" ] && [ -z "$(find "$APP_RES" "$APP_ASSETS" "$MANIFEST" "$T/aar/.state" "$0" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  log "resources up to date"
else
  rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT"
  cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
       -M "$MANIFEST" -I "$FRAMEWORK_RES" -S "$APP_RES")
  for l in ${main_lines[@]+"${main_lines[@]}"}; do
    d=$(aar_dir "$l")/res
    [ -d "$d" ] && [ -n "$(ls -A "$d")" ] && cmd+=(-S "$d")
  done
  [ -d "$APP_ASSETS" ] && cmd+=(-A "$APP_ASSETS")
  cmd+=(-J "$GEN" --output-text-symbols "$OUT" -F "$APK")
  printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
  "${cmd[@]}"

  # ---- 4. library R classes from their R.txt + the app's final ids --------------------
  app_pkg=$(manifest_package "$MANIFEST")
  : > "$OUT/lib-rtxt.txt"                                   # "<package> <R.txt>" per library
  for l in ${main_lines[@]+"${main_lines[@]}"}; do
    d=$(aar_dir "$l")
    [ -s "$d/R.txt" ] || continue
    pkg=$(manifest_package "$d/AndroidManifest.xml")
    # androidx.recyclerview: src/main/java holds that R class already
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ "$pkg" != androidx.recyclerview ] \
      && echo "$pkg $d/R.txt" >> "$OUT/lib-rtxt.txt"
  done
  for pkg in $(cut -d' ' -f1 "$OUT/lib-rtxt.txt" | sort -u); do
    mkdir -p "$GEN/${pkg//.//}"
    # symbols of every AAR with this package; values from the app's R.txt (the real ids)
    awk -v pkg="$pkg" '
      FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
      !seen[$2 " " $3]++ { want[$2] = want[$2] " " $3 }
      END {
        print "/* generated by android-prep.sh from the AARs R.txt */\npackage " pkg ";\n\npublic final class R {"
        for (t in want) {
          print "  public static final class " t " {"
          n = split(substr(want[t], 2), names, " ")
          for (i = 1; i <= n; i++) {
            k = t " " names[i]
            if (!(k in val)) { missing++; continue }
            v = val[k]
            if (v ~ /^\{/) { gsub(/^\{ ?| ?\}$/, "", v); print "    public static final int[] " names[i] " = { " v " };" }
            else print "    public static final int " names[i] " = " v ";"
          }
          print "  }"
        }
        print "}"
        if (missing) printf "[android-prep] %s: %d stale R.txt symbols skipped (resources of older dep versions)\n", pkg, missing > "/dev/stderr"
      }' "$OUT/R.txt" $(awk -v p="$pkg" '$1 == p { print $2 }' "$OUT/lib-rtxt.txt") > "$GEN/${pkg//.//}/R.java"
  done
  # BuildConfig of the one flavor this build makes
  cat > "$GEN/${app_pkg//.//}/BuildConfig.java" <<JAVA
package $app_pkg;

public final class BuildConfig {
  public static final String FLAVOR = "lookfantastic";
}
JAVA
  find "$GEN" -name '*.java' > "$OUT/r-sources.txt"
  if ! javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$OUT/r-sources.txt" > "$OUT/javac.log" 2>&1; then
    cat "$OUT/javac.log"; exit 1
  fi
  log "aapt: $(grep -o ' -S ' "$OUT/aapt-command.txt" | wc -l) res dirs; $(wc -l < "$OUT/r-sources.txt") R classes"
  touch "$stamp"
fi

# ---- 5. Robolectric build-system API config -----------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$(manifest_package "$MANIFEST")
EOF
log "done"
