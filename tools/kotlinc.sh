#!/usr/bin/env bash
# Runs the Kotlin CLI compiler copied to target/kotlinc by maven-dependency-plugin.
# usage: kotlinc.sh <basedir> <dest-dir> <extra-classpath> <maven-classpath> [more kotlinc args / source roots]
# <extra-classpath> comes first: kotlinc 1.7 does not see nested classes that sit in its own -d dir when that
# dir is also on -classpath, so the AAR classes are given from target/aar-classes.
set -euo pipefail
cd "$1"; dest=$2; extra=$3; cp=$4; shift 4
exec java -Xmx1g -cp "target/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 -module-name piano \
  -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore \
  -d "$dest" -classpath "$extra:$cp" "$@"
