#!/bin/bash
# Generates R.java (app package + every library package) and the compiled resources
# (resources.ap_) with AAPT1, and puts the classes of the unpacked AARs on the class path.
#   $1 = project base dir, $2 = build dir (target), $3 = framework-res.apk (aapt -I),
#   $4 = more packages (colon-separated) that get their own copy of R, e.g. the app's module packages
set -euo pipefail
base=$1; out=$2; fw=${3:-/usr/share/android-framework-res/framework-res.apk}; more=${4:-}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "missing $fw: apt-get install android-framework-res" >&2; exit 1; }

# 0. unzip each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}/*.aar -> target/aar{,-test}/NAME/)
unzip_aars() { # $1 = dir of .aar files, $2 = destination
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  done
}
unzip_aars "$out/aar-files/main" "$out/aar"
# AAPT1 chokes on two things that aapt2 accepts in AAR values files:
#  - <id name="x"/> (lifecycle 2.3, savedstate 1.1): rewrite to <item type="id" name="x"/>
#  - a format on a reference to a framework attr, <attr format="float" name="android:alpha"/>
#    (constraintlayout 2.0): "Attribute android:alpha has already been defined"; drop the format
for f in "$out"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$f"
done
unzip_aars "$out/aar-files/test" "$out/aar-test"

# 1. classes.jar (and libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test AARs)
unpack_classes() { # $1 = dir of unpacked AARs, $2 = destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
unpack_classes "$out/aar" "$out/classes"
unpack_classes "$out/aar-test" "$out/test-classes"

# 2. -S for the app's res first (it wins), then each library's res; --extra-packages from the AAR manifests;
#    -A for assets (libphonenumber-android keeps its metadata there; Robolectric reads assets from resources.ap_)
args=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
pkgs=()
for d in "$out"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && assets+=(-A "$d/assets")
  # an R class only for libraries that have resources (an empty R.txt means the code uses no R)
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -n "$more" ] && IFS=: read -r -a morepkgs <<< "$more" && pkgs+=("${morepkgs[@]}")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

mkdir -p "$out/generated-sources/aapt" "$out/aapt"
# AAPT1 cannot resolve a forward reference (@id/x used above the @+id/x that defines it, as in
# material 1.4's material_clock_period_toggle.xml); aapt2 can. Declare every @+id up front.
ids="$out/aapt/ids-res/values/ids.xml"
mkdir -p "$(dirname "$ids")"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i = 1; i < ${#args[@]}; i += 2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${args[$i]}" --include='*.xml' || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids"
args+=(-S "$out/aapt/ids-res")
echo "aapt package ... (${#args[@]} args, --extra-packages $(echo "$extra" | tr : "\n" | wc -l) packages)"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${args[@]}" ${assets[@]+"${assets[@]}"} \
  --extra-packages "$extra" \
  -J "$out/generated-sources/aapt" \
  -F "$out/aapt/resources.ap_"

# 3. ResourceIds / AppResourceIds: the names the code gives R's id classes (ResourceIds.Layout = R.layout ...),
#    written from the app's R.java so that they always hold the same ids
r="$out/generated-sources/aapt/co/ralmevan/myassistant/R.java"
write_ids() { # $1 = package, $2 = class name
  f="$out/generated-sources/aapt/${1//.//}/$2.java"
  mkdir -p "$(dirname "$f")"
  awk -v pkg="$1" -v cls="$2" '
    BEGIN { n = split("Layout:layout Id:id StringRes:string Color:color ColorRes:color Drawable:drawable DrawableRes:drawable IntegerRes:integer MenuRes:menu Style:style StyleRes:style", m, " ")
            for (i = 1; i <= n; i++) { split(m[i], kv, ":"); alias[kv[1]] = kv[2] } }
    /public static final class [a-z]+ \{/ { type = $5; next }
    /public static final int [A-Za-z0-9_]+=/ { body[type] = body[type] "        " $0 "\n" }
    END { printf "package %s;\n\npublic final class %s {\n", pkg, cls
          for (a in alias) printf "    public static final class %s {\n%s    }\n", a, body[alias[a]]
          print "}" }' "$r" | sed 's/^        \s*/        /' > "$f"
}
write_ids com.ralmevan.geclassifiedkit ResourceIds
write_ids com.ralmevan.geappkit ResourceIds
write_ids com.ralmevan.geappkit AppResourceIds
