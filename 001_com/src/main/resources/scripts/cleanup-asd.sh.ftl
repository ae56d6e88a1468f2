# Stops the server and removes what install and start put on the node.
while pgrep asd > /dev/null; do pkill -SIGKILL asd; sleep 0.5; done
rm -rf /opt/aerospike/* /etc/aerospike/* /var/log/aerospike /var/run/aerospike/* /tmp/aerospike-inst.bin /tmp/sherlock-faketime.txt
