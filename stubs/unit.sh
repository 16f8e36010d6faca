#!/bin/sh
# Starts a GPS unit stand-in on a pseudo-terminal: unit.sh <Garmin|Galileo|Mlr> <link> <igc file>
# The program opens <link> as its serial port; the unit's memory is the IGC file.
set -e
here=$(cd "$(dirname "$0")" && pwd)
classes=$(mktemp -d)
javac -d "$classes" "$here"/*.java
exec socat pty,raw,echo=0,link="$2" EXEC:"java -cp $classes $1Unit $3"
