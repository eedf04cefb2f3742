#!/usr/bin/env bash
# Unpacks each AAR in $1/aar into $1/aar/<name>/ and its classes (and bundled jars) into $1/classes.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
done
rm -f "$target"/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
