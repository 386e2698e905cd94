#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into target/classes, Robolectric's own into
# target/test-classes) and packages the app's and the libraries' resources with Debian's aapt:
# target/resources.ap_ for Robolectric, and the libraries' R classes in target/generated-sources/r.
set -euo pipefail
t=$1
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
unpack() { # aar-or-jar, destination for its classes
    case $1 in
    *.jar) unzip -qo "$1" -d "$2" ;;
    *.aar)
        local d=${1%.aar}
        rm -rf "$d" && unzip -qo "$1" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done ;;
    esac
}
for f in "$t"/aar/*; do unpack "$f" "$t/classes"; done
for f in "$t"/test-aar/*.aar; do unpack "$f" "$t/test-classes"; done
res=() packages=()
for d in "$t"/aar/*/; do
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
    # aapt 10 reads neither <id name=".."/> nor android:lStar (newer than its framework-res)
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# the app's R is the hand-written src/main/java/com/example/account_book/R.java
rm "$t/generated-sources/r/com/example/account_book/R.java"
