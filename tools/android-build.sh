#!/usr/bin/env bash
# Android build steps Maven can't do (run by exec-maven-plugin in generate-sources; see pom.xml):
# filtered source copy, AAR classes into target/classes, aapt resources -> target/app.apk + R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target APP=com.torbera.iso2usb FW=/usr/share/android-framework-res/framework-res.apk
# 1. src/main/java minus build-excludes.txt -> target/filtered-src (every build; the pom compiles that copy)
rm -rf $T/filtered-src && mkdir -p $T/filtered-src && cp -a src/main/java/. $T/filtered-src/
sed 's/#.*//;/^\s*$/d' build-excludes.txt | while read -r f; do rm -f "$T/filtered-src/$f"; done
# 2. the rest only when the apk is older than pom, this script, manifest, res/ or assets/
[ -f $T/app.apk ] && [ -z "$(find pom.xml tools/android-build.sh src/main/AndroidManifest.xml src/main/res src/main/assets -newer $T/app.apk 2>/dev/null)" ] && exit 0
rm -rf $T/app.apk $T/classes $T/aar-x $T/gen && mkdir -p $T/classes $T/aar-x $T/gen
RES=() PKGS=(com.torbera.commons)
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar) && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  [ -d "$d/res" ] || continue
  # aapt 1 vs current AARs (BUILD.md): drop -v31+ folders, inline macros, old-style ids/fractions/forward @id
  rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v[4-9][0-9]
  sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\b#\2#g|p' $(find "$d/res" -path '*/values*/*.xml') /dev/null > "$d/macros.sed"
  find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" -e '/<macro /d' -e 's|<id \(.*\)/>|<item type="id" \1/>|' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|;s|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
    -e 's|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|' {} +
  find "$d"/res/layout* -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} + 2>/dev/null || true
  RES+=(-S "$d/res")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I $FW -J $T/gen -F $T/app.apk
# 3. every other package's R extends the app's R (fields resolve through the superclass, stay constants)
R=$T/gen/${APP//.//}/R.java && sed -i 's/public static final class/public static class/' $R
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx $APP); do
  mkdir -p $T/gen/${p//.//} && { echo "package $p; public final class R {"
    sed -n "s|.*public static class \([a-z_]*\) .*|  public static final class \1 extends $APP.R.\1 {}|p" $R; echo "}"; } > $T/gen/${p//.//}/R.java
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
