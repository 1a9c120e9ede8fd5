#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the libraries listed in android-deps.txt (flat, without
# their transitive dependencies), unpacks their classes onto the class paths (those after [test]
# onto the tests' only) and has aapt make R and the resource apk from the app's and their resources.
set -euo pipefail
repo=$1 t=target
mkdir -p $t/deps $t/aar $t/r $t/android $t/classes $t/test-classes
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>deps</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  grep : android-deps.txt | while IFS=: read -r g a v type; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} > $t/deps/pom.xml
mvn -q -B -f $t/deps/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve -Dmaven.repo.local="$repo"

out=$t/classes res=() pkgs=()
while IFS=: read -r g a v type; do
  [ "$g" = "[test]" ] && out=$t/test-classes && continue
  file=$repo/${g//.//}/$a/$v/$a-$v.${type:-aar}
  if [ "${type:-aar}" = jar ]; then unzip -qn "$file" -d $out; continue; fi
  aar=$t/aar/$g.$a
  unzip -qo "$file" -d $aar
  for jar in $aar/classes.jar $aar/libs/*.jar; do [ -f "$jar" ] && unzip -qn "$jar" -d $out; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)")
  [ -d $aar/res ] || continue
  res+=(-S $aar/res)
  # aapt v1 reads neither the short <id/> form nor the API 31 attribute android:lStar.
  find $aar/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
done < android-deps.txt

aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $t/r -F $t/android/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
