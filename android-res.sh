# Unpacks the AARs (classes into target/classes, res/ for aapt) and makes R with Debian's aapt.
set -e
main=003_belsario/src/main
t=${1:-target}
cd $t/aar
res=""; pkgs=""
for a in *.aar; do
  d=${a%.aar}; rm -rf $d; mkdir $d; (cd $d && unzip -qo ../$a)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d ../classes
  if [ -d $d/res ]; then
    res="$res -S $t/aar/$d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
cd ../..
own=""; [ -d $main/res ] && own="-S $main/res"
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M $main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $own $res --extra-packages ${pkgs#:} -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=tv.belsario\n' \
  "$PWD/$t/resources.ap_" "$PWD/$main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
