#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the ordinary classpath, and makes R and target/resources.ap_ with aapt.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    case $name in
        monitor-*|espresso-idling-resource-*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x META-INF/MANIFEST.MF
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read these aapt2 forms
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

r=$t/generated-sources/r
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -m -J $r -F $t/resources.ap_

# Each library's R is the app's R under the library's package.
app_r=$r/com/norneno/app/R.java
sed -i 's/public static final class/public static class/' "$app_r"
classes=$(sed -n 's/^ *public static class \([a-z]*\) .*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
    [ "$pkg" = com.norneno.app ] && continue
    f=$r/${pkg//.//}/R.java
    mkdir -p "$(dirname "$f")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for c in $classes; do
            echo "    public static final class $c extends com.norneno.app.R.$c {}"
        done
        echo "}"
    } > "$f"
done
javac -nowarn -d $t/classes $(find $r -name R.java)
