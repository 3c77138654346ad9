# Puts the AARs' classes on the class path; aapt makes the resources and each R (the app's, Capacitor's, AARs').
set -eu
res=(-S src/main/res -S "$1/res"); packages=com.getcapacitor.android
for file in target/aar/*.aar; do
  aar=${file%.aar}; unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] || continue
  find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
  res+=(-S "$aar/res"); packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -J target/r -F target/resources.ap_
