# Unzips the AARs that Maven copied to target/aar, puts their classes in target/classes, links the app's and
# their resources with aapt into target/app.ap_ and R classes in target/gen, and tells Robolectric where they are.
set -e
cd target
for a in aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
    # aapt 1 does not know the <id> tag
    if [ -f "$d/res/values/values.xml" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"; fi
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | tr '\n' :)
libraries=$(for r in aar/*/res; do echo "-S $r"; done)
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $libraries \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages "${packages%:}"
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.calverio.centralplainscities
END
