#!/usr/bin/env bash
# Ce que le plugin Android de Gradle ferait : déballe les AAR (classes dans target/classes), lie
# les ressources de l'application, de Capacitor et des AAR avec aapt (target/resources.ap_, que
# Robolectric lit, actifs compris) et écrit les classes R des bibliothèques.
# Appelé par Maven (generate-sources) depuis la racine du projet ; $1 : src/main de Capacitor.
set -euo pipefail
# Les avertissements « ResourceType W » d'aapt sur lStar sont attendus : on les tait.
aapt() { command aapt "$@" 2> >(grep -v '^ResourceType W' >&2); }
capacitor=$1
cible=$PWD/target
aar=$cible/aar
mkdir -p "$cible/classes" "$cible/generated-sources/r" "$cible/lstar/res/values"

ressources=()
paquets=com.getcapacitor.android
for archive in "$aar"/*.aar; do
    dossier=${archive%.aar}
    rm -rf "$dossier" && unzip -qo "$archive" -d "$dossier"
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$cible/classes" > /dev/null
    done
    if [ -d "$dossier/res" ]; then
        # aapt1 refuse <id name=".."/> dans values.xml.
        find "$dossier/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        ressources+=(-S "$dossier/res")
        paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -1)
    fi
done

# android:lStar (API 31) manque à framework-res.apk (API 29) : un petit paquet « android » le
# déclare, donné avant lui.
echo '<manifest package="android"/>' > "$cible/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$cible/lstar/res/values/public.xml"
aapt package -f -x -M "$cible/lstar/AndroidManifest.xml" -S "$cible/lstar/res" -F "$cible/lstar.apk"

# La variante debug : le manifeste fusionné d'un build debug porte android:debuggable.
mkdir -p "$cible/debug"
sed 's/<application/<application android:debuggable="true"/' src/main/AndroidManifest.xml \
    > "$cible/debug/AndroidManifest.xml"

rm -rf "$cible/assets" "$cible/r" && mkdir -p "$cible/assets" "$cible/r"
cp -r "$capacitor/assets/." src/main/assets/. "$cible/assets/"
# Ce que « cap sync » ajoute à l'interface embarquée : le cordova.js de @capacitor/core et la
# liste, vide, des greffons Cordova.
cp node_modules/@capacitor/core/cordova.js "$cible/assets/public/"
printf '%s\n' "cordova.define('cordova/plugin_list', function(require, exports, module) {" \
    '  module.exports = [];' '  module.exports.metadata = {};' '});' > "$cible/assets/public/cordova_plugins.js"

lier() {
    aapt package -f --auto-add-overlay -M "$cible/debug/AndroidManifest.xml" \
        -I "$cible/lstar.apk" -I /usr/share/android-framework-res/framework-res.apk \
        -S src/main/res -S "$capacitor/res" "${ressources[@]}" "$@"
}
lier -m -J "$cible/r" -A "$cible/assets" --extra-packages "$paquets" -F "$cible/resources.ap_"

# Des mises à jour de l'APK, que sert le serveur de mise à jour (stubs/) : la version 2, plus
# récente que celle du manifeste ; pour les tests, une du même versionCode et une d'une autre
# application.
mkdir -p "$cible/mises-a-jour" "$cible/apk-essais"
lier --replace-version --version-code 2 --version-name 1.1 \
    -F "$cible/mises-a-jour/arcolivraisons-1.1.apk"
lier --replace-version --version-code 1 --version-name 1.0.1 -F "$cible/apk-essais/meme-version.apk"
lier --rename-manifest-package be.autre.application --replace-version --version-code 2 \
    -F "$cible/apk-essais/autre-application.apk"

# Les R.java de l'application et du greffon sont dans les sources : seuls ceux des
# bibliothèques sont compilés d'ici.
rm -rf "$cible/r/be" "$cible/r/com/quarofen" "$cible/generated-sources/r"
cp -r "$cible/r" "$cible/generated-sources/r"

# Ce que Robolectric lit pour trouver l'application.
mkdir -p "$cible/test-classes/com/android/tools"
cat > "$cible/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$cible/debug/AndroidManifest.xml
android_resource_apk=$cible/resources.ap_
android_custom_package=be.quabenor.arcolivraisons
FIN
