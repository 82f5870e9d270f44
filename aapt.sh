#!/bin/sh
# Links the app's resources with those of its AAR libraries: R classes for every package, and the
# resource APK and test_config.properties that Robolectric reads.
set -e
cd "$(dirname "$0")"
out=target
res="-S src/main/res"; pkgs=""; mkdir -p $out/classes
for a in $out/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a) classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $out/classes && unzip -qo ../../$d/classes.jar)
  if [ -d $d/res ]; then
    # API 29 framework: values for API 30 and later name android: attributes aapt cannot link
    rm -rf $d/res/values-v3[0-9]*
    # aapt 1 reads <item type="id"> where newer libraries write <id>, wants an id declared before @id/ names it,
    # and refuses an attr named twice in one styleable or a format on an android: attr
    sed -i 's#"@id/#"@+id/#g' $d/res/layout*/*.xml 2>/dev/null || true
    for v in $(ls $d/res/values*/*.xml 2>/dev/null); do
      awk '/<declare-styleable/ { split("", seen) } /<attr name=/ && /\/>/ { match($0, /name="[^"]*"/); k = substr($0, RSTART, RLENGTH); if (k in seen) next; seen[k] = 1 }
           { gsub(/<id name="/, "<item type=\"id\" name=\""); gsub(/<attr format="[a-z|]*" name="android:/, "<attr name=\"android:"); print }' $v > $v.tmp && mv $v.tmp $v
    done
    res="$res -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "com.razorpay:app:resources:res:co.belrabex.hyperkyc${pkgs}" -F $out/resources.apk
mkdir -p $out/classes/com/android/tools
cat > $out/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=in.brarolia.debug
P
