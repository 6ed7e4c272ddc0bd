#!/usr/bin/env bash
# publish.sh <folder>: builds the example app HelloApp against target/et-bootstrap.jar and writes
# hello.jar, et-bootstrap.jar and default.index into <folder>, ready for any static web server.
set -eu
cd "$(dirname "$0")/.."
site=$1
classes=$(mktemp -d)
mkdir -p "$site"
javac --release 8 -nowarn -cp target/et-bootstrap.jar -d "$classes" examples/HelloApp.java
jar cf "$site/hello.jar" -C "$classes" .
cp target/et-bootstrap.jar "$site/"
rm -rf "$classes"
{
  echo "main=HelloApp"
  echo "classpath=hello.jar,et-bootstrap.jar"
  echo 'resources=${cache}/res'
  for f in hello.jar et-bootstrap.jar; do
    echo "$f=$(sha256sum "$site/$f" | cut -d' ' -f1)"
  done
} > "$site/default.index"
echo "published to $site"
