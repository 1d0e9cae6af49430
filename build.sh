#!/bin/sh
# Builds Qualador: first what Maven can't do (the Android libraries' classes and resources, R and
# the resource apk, made with Debian's aapt), then Maven with the given goals (default: test).
#   ./build.sh          builds and runs the tests
#   ./build.sh start    starts the app (MainActivity on Robolectric): prints the first screen's
#                       texts and writes target/screenshot.png
#   ./build.sh <goals>  any other Maven goals and flags
# Tests and start run against the stand-ins in stubs/, which this starts and stops again unless
# they were already running.
set -e
cd "$(dirname "$0")"
A=target/android
python3 tools/android_deps.py
if [ ! -f $A/resources.ap_ ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $A/packages.txt -newer $A/resources.ap_ 2>/dev/null)" ]; then
    rm -rf target/generated-sources/r $A/resources.ap_ && mkdir -p target/generated-sources/r
    aapt package -f -m --auto-add-overlay \
        -M src/main/AndroidManifest.xml -S src/main/res $(for d in $A/res/*/res; do printf ' -S %s' "$d"; done) \
        -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
        -J target/generated-sources/r --extra-packages "$(cut -d' ' -f2 $A/packages.txt | sort -u | paste -sd:)" \
        -F $A/resources.ap_ 2>&1 | grep -v -e 'warning: string' -e 'libpng warning' || true
    test -f $A/resources.ap_
fi
mkdir -p $A/test-config/com/android/tools
cat > $A/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=com.qualador.app
PROPS
[ $# -gt 0 ] || set -- test
[ "$1" != start ] || { shift; set -- test -Pstart "$@"; }
case " $* " in
*" test "* | *" verify "* | *" install "*)
    if ! stubs/stand-ins.sh status >/dev/null 2>&1; then
        stubs/stand-ins.sh start
        trap 'stubs/stand-ins.sh stop' EXIT
    fi
    ;;
esac
mvn -B -q "$@"
