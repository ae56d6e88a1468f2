#!/bin/sh
# The program of the example's generic cluster: reads its rendered conf (name, greeting,
# interval), writes its service id, then counts once every interval seconds.
. "$1"
printf "counter-%s" "$name" > /opt/gen-demo/app-id
n=0
while true; do
  n=$((n + 1))
  echo "$greeting from $name: $n"
  sleep "$interval"
done
