# Unpacks the AARs (classes into target/classes, res/ for aapt) and makes R with Debian's aapt.
set -e
main=src/main
t=${1:-target}
cd $t/aar
res=""; pkgs=""
for a in *.aar; do
  d=${a%.aar}; rm -rf $d; mkdir $d; (cd $d && unzip -qo ../$a)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d ../classes
  if [ -d $d/res ]; then
    # aapt 1 takes no format on a framework attr in a styleable (ConstraintLayout 2 gives some)
    find $d/res -name 'values*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res="$res -S $t/aar/$d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
cd ../..
own=""; [ -d $main/res ] && own="-S $main/res"
# The example host app's manifest with the SDK's merged in (its permissions before the application,
# its activity inside), as a host app's build makes it; Robolectric runs the tests as this app.
awk 'FNR == NR { if (/<\/application>/) a = 0; if (a) app = app $0 "\n"; if (/<application>/) a = 1
    if (/<manifest/) m = 1; else if (/<application/) m = 0; else if (m) top = top $0 "\n"; next }
  /<application/ { printf "%s", top } /<\/application>/ { printf "%s", app } { print }' \
  $main/AndroidManifest.xml example/src/main/AndroidManifest.xml > $t/AndroidManifest.xml
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $own $res --custom-package tv.belsario --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=tv.belsario\n' \
  "$PWD/$t/resources.ap_" "$PWD/$t/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
