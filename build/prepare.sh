#!/usr/bin/env bash
# Build step: unpacks the AARs Maven copied to target/aar (classes into target/classes), runs Debian's aapt
# for R and target/resources.ap_, and makes the web-service replacement's certificate and hosts file.
set -euo pipefail
target=$1 store=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S "$base/src/main/res") pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" -A "$base/src/main/assets" "${res[@]}" --extra-packages "$extra"
if [ ! -f "$store" ]; then
  mkdir -p "$(dirname "$store")"
  keytool -genkeypair -alias webservice -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -dname CN=webservices.service-host.example -keystore "$store" -storepass changeit -keypass changeit \
    -ext SAN=dns:webservices.service-host.example,dns:maps.googleapis.com,ip:127.0.0.1 2>/dev/null
fi
echo "127.0.0.1 webservices.service-host.example maps.googleapis.com" > "$target/hosts"
