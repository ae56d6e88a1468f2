# Installs the server from the archive at ${archivePath} into /opt/aerospike.
set -e
mkdir -p /opt/aerospike /etc/aerospike /var/log/aerospike
rm -rf /opt/aerospike/*
tar -xzf "${archivePath}" -C /opt/aerospike
/opt/aerospike/bin/asd --version
