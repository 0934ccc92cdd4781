#!/bin/bash
# Opens the support libraries' AARs (classes onto the class path, res into aapt), then compiles src/main/res
# into R.java and the resources apk that Robolectric reads.
set -e
out=$PWD/target; gen=$out/generated-sources/r; mkdir -p $gen $out/classes $out/test-classes/com/android/tools
libs=""; pkgs=""
for a in $out/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $out/classes && jar xf $d/classes.jar)
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  libs="$libs -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen --extra-packages "${pkgs#:}" -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.milavan.wireless.wangxin
P
