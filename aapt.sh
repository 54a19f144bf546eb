# Does what the Android build does before kotlinc: unpacks the AARs (the paths in $1, split by ':')
# and puts their classes in target/classes, then compiles the app's and the AARs' resources with
# aapt into target/res.apk (which Robolectric loads) and the R classes.
set -e
cd target
rm -rf aar r
mkdir -p aar r classes
res=""
for aar in $(echo "$1" | tr : ' '); do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar 'res/*' -d "$dir" || true
  unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages androidx.appcompat:androidx.core -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java)
