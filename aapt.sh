# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes, and has
# Debian's aapt make R.java (the app's and each library's) and target/resources.ap_ for Robolectric.
set -e
shopt -s nullglob
cd target/aar
for a in *.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for j in */classes.jar */libs/*.jar; do unzip -qo "$j" -d ../classes; done
# Debian's aapt (Android 10) reads neither <id name=".."/> nor the android:lStar attribute.
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' */res/values/values.xml
res=(); packages=()
for d in */; do
    [ -d "$d/res" ] && res+=(-S "target/aar/${d}res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
