#!/usr/bin/env bash
# Installs what the build and the tests need from Debian, where it is missing.
set -euo pipefail
cd "$(dirname "$0")/.."

packages="maven openjdk-17-jdk-headless gcc aapt android-framework-res libmpg123-dev"
missing=$(dpkg-query -W -f '${db:Status-Abbrev} ${Package}\n' $packages 2>&1 | grep -v '^ii ' || true)
if [ -n "$missing" ]; then
    apt-get update -q
    apt-get install -y -q $packages
fi
