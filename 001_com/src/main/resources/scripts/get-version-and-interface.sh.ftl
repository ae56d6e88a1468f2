# First line: the server's version; second line: the interface of the default route.
/opt/aerospike/bin/asd --version | head -1
[ "$(/opt/aerospike/bin/asd --version)" ] || exit 1
ip -o -4 route show to default | awk '{print $5; exit}'
