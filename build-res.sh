#!/usr/bin/env bash
# Links src/main/res with the ids of launcher/R.java (the compiled R) into target/resources.ap_.
set -eu
cd "$(dirname "$0")"
mkdir -p target
awk '/static final class [a-z]+ *\{/ {t=$5} /public static final int [A-Za-z0-9_]+ *= *0x/ && t!="styleable" {n=$5; sub(/=.*/,"",n); v=$0; sub(/.*= */,"",v); sub(/;.*/,"",v); print "com.welnotro.launcher:" t "/" n " = " v}' src/main/java/com/welnotro/launcher/R.java > target/stable-ids.txt
rm -f target/res.zip
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
	--stable-ids target/stable-ids.txt --auto-add-overlay -o target/resources.ap_ target/res.zip
# the tests' theme package (one the host has installed), linked on its own
if [ -d src/test/theme ]; then
	aapt2 compile --dir src/test/theme/res -o target/theme-res.zip
	aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/test/theme/AndroidManifest.xml \
		-o target/theme-ocean.apk target/theme-res.zip
fi
