#!/usr/bin/env bash
# Paso de compilacion que Maven no sabe hacer con los AAR de AndroidX (lo llama maven-antrun-plugin en
# generate-sources): desempaqueta las clases de cada AAR, genera R con aapt a partir de src/main/res y de
# los recursos de cada AAR, compila esos R y deja a Robolectric la configuracion que lee.
set -euo pipefail
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(); packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$T/aar-res/$name" 2>/dev/null && unzip -qo "$T/aar-res/$name/classes.jar" -d "$T/classes"
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name"
    # aapt 1 (framework de la API 29) no entiende <id name=".."/> ni android:lStar.
    find "$T/aar-res/$name/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$T/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/nova.ap_"

# androidx.core lee ColorStateListItem_android_lStar: toma el valor de su propio ColorStateListItem_lStar.
core_r="$T/generated-sources/r/androidx/core/R.java"
sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$core_r"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

# Los AAR que solo usan las pruebas (androidx.test de Robolectric).
for aar in "$T"/aar-test/*.aar; do
  [ -e "$T/aar/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > "$T/aar-res/test.jar" && unzip -qo "$T/aar-res/test.jar" -d "$T/test-classes"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/nova.ap_
android_custom_package=com.ralledor.assistant.wear
PROPS
