#!/usr/bin/env bash
# Installs the Debian tools the build calls (aapt, framework-res.apk, unzip) when one is missing.
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip
fi
