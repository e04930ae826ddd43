#!/bin/sh
# Baut, was sonst der Android-Build macht: Klassen und Ressourcen aller AARs,
# das Ressourcen-APK (target/res.apk) und die R-Klassen der Bibliotheken.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen && mkdir -p target/aar target/gen target/classes
S= P=com.getcapacitor.android
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 kennt weder <id name=.../> noch android:lStar (fehlt im Framework von Android 10).
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' -e 's/android:lStar/android_lStar/g' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S -S $C/res \
  -A src/main/assets -A $C/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/res.apk -J target/gen --extra-packages "$P"
# Die App nutzt ihr eingechecktes R.java.
rm target/gen/de/solderex/bandhub/R.java
