#!/bin/sh
# Stand-in build for the Aerospike server archive, used for tests: packs the asd (and
# asinfo) stand-ins as bin/asd, bin/asinfo into a gzip tar for the install script.
set -e
[ $# -eq 1 ] || { echo "usage: $0 OUT.tgz" >&2; exit 2; }
out=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
tar -czf "$out" -C "$(dirname "$0")" bin/asd bin/asinfo
