# Starts the server on /etc/aerospike/aerospike.conf, rendered again from the cluster's template
# with the node's params and the start params, under libfaketime when it is installed so that the
# skew written to /tmp/sherlock-faketime.txt shows in the server's clock.
mkdir -p /var/log/aerospike /var/run/aerospike
<#if clusterConfig?? && clusterConfig.aerospikeConfTemplate?has_content>
cat > /etc/aerospike/aerospike.conf <<'CIRYA_AEROSPIKE_CONF'
<#include "/" + clusterConfig.aerospikeConfTemplate>
CIRYA_AEROSPIKE_CONF
</#if>
[ -s /tmp/sherlock-faketime.txt ] || echo "+0" > /tmp/sherlock-faketime.txt
preload=$(ls /usr/lib/*/faketime/libfaketime.so.1 /usr/lib/faketime/libfaketime.so.1 2>/dev/null | head -1)
if [ -n "$preload" ]; then
  export LD_PRELOAD="$preload" FAKETIME_TIMESTAMP_FILE=/tmp/sherlock-faketime.txt FAKETIME_NO_CACHE=1 FAKETIME_DONT_FAKE_MONOTONIC=1
fi
nohup /opt/aerospike/bin/asd --config-file /etc/aerospike/aerospike.conf --foreground \
  >> /var/log/aerospike/asd.log 2>&1 < /dev/null &
sleep 1
pgrep asd > /dev/null
