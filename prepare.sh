#!/usr/bin/env bash
# Körs av Maven (process-sources): packar upp AAR-filerna, gör resurstabellen och bibliotekens R
# med Debians aapt, skriver Robolectrics testkonfiguration och gör certifikatet och APK:n som
# stand-ins i stubs/ använder.
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt apksigner >/dev/null && [ -f "$FW" ] ||
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res apksigner; }
rm -rf "$T/res" "$T/gen" && mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/res" "$T/gen" "$T/www"

classes() { # $1 = aar, $2 = målmapp
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -rf "$tmp"
}

res=() pkgs=()
for aar in "$T"/aar/main/*.aar; do
  classes "$aar" "$T/classes"
  d=$T/res/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -d "$d/res" ] || continue
  # aapt v1 läser varken <id name="x"/> eller android:lStar (API 31)
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e 's#android:lStar#lStar#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do classes "$aar" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -F "$T/app.ap_" -J "$T/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# Appens egen R är den incheckade se.beldatix.maja.R
find "$T/gen" -name R.java ! -path '*/se/berglund/laxhjalp/*' > "$T/gen/list"
javac -nowarn -d "$T/classes" @"$T/gen/list"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=se.beldatix.maja
EOF

# Stand-ins: nyckel och certifikat för namnen i stubs/hosts, en truststore med certifikatet,
# och en APK signerad med samma nyckel som uppdateringsservern delar ut.
if [ ! -f "$T/stub.p12" ]; then
  keytool -genkeypair -keystore "$T/stub.p12" -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=leaderboard-db.example \
    -ext SAN=dns:leaderboard-db.example,dns:laxappen.example,dns:localhost 2>/dev/null
  keytool -exportcert -keystore "$T/stub.p12" -storepass stubpass -alias stub -file "$T/stub.crt"
  keytool -importcert -noprompt -keystore "$T/trust.p12" -storetype PKCS12 -storepass stubpass \
    -alias stub -file "$T/stub.crt"
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$FW" -F "$T/www/app-debug.apk"
apksigner sign --ks "$T/stub.p12" --ks-pass pass:stubpass --v4-signing-enabled false "$T/www/app-debug.apk"
