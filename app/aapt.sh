#!/usr/bin/env bash
# Makes R.java (for the app and for every library package that reads R) and the resource apk with
# Debian's aapt v1, from the app's res/ and each unpacked AAR's res/ (see ../aars/unpack.sh).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
aars=$here/../aars/target/aar
args=()
packages=
for res in "$aars"/*/res; do
  if [ -n "$(ls -A "$res")" ]; then
    args+=(-S "$res")
    packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$res")/AndroidManifest.xml" | head -1):
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$here/../src/main/AndroidManifest.xml" -S "$here/../src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "${packages%:}" -F "$target/app.apk"
