#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, and Debian's
# aapt makes R (for the app and each AAR package) and target/resources.ap_ from src/main/res and their res.
set -e
cd target
rm -rf aarx gen
mkdir -p classes gen aarx
res=()
pkgs=()
for a in aar/*.aar; do
    d=aarx/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    if [ -d "$d/res" ]; then
        # aapt 10 does not know the short <id name=...> form.
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g'
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
