#!/bin/sh
# Puts the AARs that maven-dependency-plugin copied to $1/aar/{main,test} to use, as Maven can't:
# unpacks their classes (the app's into $1/classes, the tests' into $1/test-classes) and links
# their res/ with the app's in one aapt run, making R.java for the app and each AAR with resources.
set -e
T=$1
res=
pkgs=
for kind in main test; do
    to=$T/classes
    [ $kind = main ] || to=$T/test-classes
    mkdir -p $to
    for a in $T/aar/$kind/*.aar; do
        d=$T/aar/$kind/$(basename $a .aar)
        rm -rf $d && mkdir -p $d && (cd $d && jar xf $a)
        [ ! -f $d/classes.jar ] || (cd $to && jar xf $d/classes.jar)
        [ ! -d $d/res ] || res="$res -S $d/res"
        [ ! -s $d/R.txt ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} \
    -J $T/generated-sources/r -F $T/resources.ap_
