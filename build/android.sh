#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the copied AARs on the class path, packages the app's own
# manifest and resources, with the AARs' strings, into R.java and target/resources.ap_ with Debian's aapt, and
# writes an R class for each AAR from its R.txt: strings keep the ids aapt gave them, other entries get unique
# ids 0x7f8xxxxx, styleable indexes keep their values.
set -euo pipefail
target=target
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes" "$target/aar-res/values"
for aar in "$target"/aars/*/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  case "$aar" in */test/*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar")
done
python3 - "$target" <<'PY'
import glob, sys, xml.etree.ElementTree as ET
ET.register_namespace("xliff", "urn:oasis:names:tc:xliff:document:1.2")
strings = {}
for values in sorted(glob.glob(sys.argv[1] + "/aar/*/res/values/values.xml")):
    for string in ET.parse(values).getroot().iter("string"):
        strings.setdefault(string.get("name"), string)
root = ET.Element("resources")
root.extend(strings.values())
ET.ElementTree(root).write(sys.argv[1] + "/aar-res/values/strings.xml", encoding="utf-8")
PY
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$target/aar-res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$target"
n=0
for dir in "$target"/aar/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p "$gen/${pkg//.//}"
  n=$((n + 1))
  awk -v pkg="$pkg" -v id=$((0x7f800000 + n * 0x10000)) '
    FNR == NR { if ($2 == "string") app[$3] = $4; next }
    $1 == "int[]" { v = $0; sub(/.*\{/, "{", v); line = "public static final int[] " $3 " = " v ";" }
    $1 == "int" && $2 == "styleable" { line = "public static final int " $3 " = " $4 ";" }
    $1 == "int" && $2 == "string" { line = "public static final int " $3 " = " app[$3] ";" }
    $1 == "int" && $2 != "styleable" && $2 != "string" { line = "public static final int " $3 " = " sprintf("0x%x", id++) ";" }
    { body[$2] = body[$2] "\n    " line }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in body) print "  public static final class " t " {" body[t] "\n  }"
      print "}"
    }' "$target/R.txt" "$dir/R.txt" > "$gen/${pkg//.//}/R.java"
done
