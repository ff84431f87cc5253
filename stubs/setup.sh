#!/usr/bin/env bash
# Installs what the build and the tests need from Debian, where it is missing, and starts the
# stand-in servers: the stream server, icecast2 on 127.0.0.1:8000, fed by ezstream with short tone
# tracks that lame makes here, /stream.mp3 at 128 kbps and /stream-96.mp3 at 96 kbps; and the
# station's site (stubs/site/Site.java) on 127.0.0.1:80.
set -euo pipefail
cd "$(dirname "$0")/.."

packages="maven openjdk-17-jdk-headless gcc aapt android-framework-res libmpg123-dev icecast2 ezstream lame sox"
missing=$(for p in $packages; do dpkg-query -W -f '${db:Status-Abbrev}' $p 2>/dev/null | grep -q '^ii' || echo $p; done)
if [ -n "$missing" ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q $missing
fi

# Each server is started where it is not running, and ezstream again with a new icecast2; an
# icecast2 of another configuration (the package's own) is stopped.
mkdir -p target/stream /var/log/icecast2
chown icecast2:icecast /var/log/icecast2
if ! pgrep -f stubs/icecast.xml > /dev/null; then
    pkill -x icecast2 || true
    pkill -x ezstream || true
fi
if ! pgrep -f stubs/site/Site.java > /dev/null; then
    nohup java -Djdk.net.hosts.file=stubs/hosts stubs/site/Site.java > target/site.log 2>&1 < /dev/null &
fi

cd target/stream
# Artist, title and tone of each track; each plays a few seconds, so the title changes often. A
# faint noise under the tone keeps the MP3 data from repeating bit runs that look like frame
# headers: the decoder takes the first two headers it finds as the stream's sync for good.
tracks=("Alpha|First Tone|440" "Beta|Second Tone|660")
for bitrate in 128 96; do
    : > playlist-$bitrate.m3u
    for i in "${!tracks[@]}"; do
        IFS='|' read -r artist title tone <<< "${tracks[$i]}"
        [ -f tone-$i.wav ] || sox -q -m -v 1 "|sox -n -p synth 6 sine $tone vol 0.5" -v 1 "|sox -n -p synth 6 whitenoise vol 0.05" \
            -r 44100 -c 2 -b 16 tone-$i.wav
        [ -f track-$i-$bitrate.mp3 ] || lame --quiet -b "$bitrate" --cbr --resample 44.1 --ta "$artist" --tt "$title" tone-$i.wav track-$i-$bitrate.mp3
        echo "track-$i-$bitrate.mp3" >> playlist-$bitrate.m3u
    done
done
for mount in stream.mp3:128 stream-96.mp3:96; do
    cat > ezstream-${mount#*:}.xml <<XML
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>8000</port><password>hackme</password></server></servers>
  <streams><stream><mountpoint>/${mount%:*}</mountpoint><format>MP3</format></stream></streams>
  <intakes><intake><filename>playlist-${mount#*:}.m3u</filename></intake></intakes>
</ezstream>
XML
    chmod 600 ezstream-${mount#*:}.xml
done
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/8000) 2> /dev/null && break
    # A icecast2 that was just stopped may still hold the port, so the new one is started again.
    pgrep -f stubs/icecast.xml > /dev/null || icecast2 -b -c ../../stubs/icecast.xml > /dev/null 2>&1 < /dev/null
    sleep 0.2
done
for bitrate in 128 96; do
    if ! pgrep -f "ezstream -c ezstream-$bitrate.xml" > /dev/null; then
        nohup ezstream -c ezstream-$bitrate.xml > ezstream-$bitrate.log 2>&1 < /dev/null &
    fi
done
for _ in $(seq 50); do
    status=$(exec 3<>/dev/tcp/127.0.0.1/8000 && printf 'GET /status-json.xsl HTTP/1.0\r\n\r\n' >&3 && cat <&3)
    [ "$(grep -o '"listenurl"' <<< "$status" | wc -l)" = 2 ] && break
    sleep 0.2
done
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2> /dev/null && break
    sleep 0.2
done
