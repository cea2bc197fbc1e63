#!/usr/bin/env bash
# Starts WisperLauncher against the stand-ins in stubs/ (after `mvn package`): the translation stand-in on
# 127.0.0.1:$TRANS_PORT (default 18080) and the placeholder models in stubs/models.
# Usage: bash stubs/run.sh VIDEO [MODEL LANGUAGE KORTRANS]
set -e
dir=$(cd "$(dirname "$0")" && pwd)
port=${TRANS_PORT:-18080}
java "$dir/TranslateStub.java" "$port" & pid=$!
trap 'kill $pid' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
java -Dfile.encoding=UTF-8 -Dwhisper.models="$dir/models" -Dgoogle.translate.url="http://127.0.0.1:$port" \
	-cp "$dir/../target/classes:$(cat "$dir/../target/classpath.txt")" com.brametix.whisper.subtitle.WisperLauncher "$@"
