#!/bin/bash
# Joins this node to the swarm of the manager ${managerIp}: the Docker daemon with the registries
# and MTU, weave connected to the manager, a swarm agent, and a replica of the swarm manager on
# port ${swarmPort} (the group's network is created through each node's own port ${swarmPort}).
set -e
echo 'DOCKER_OPTS="-H tcp://0.0.0.0:2375 -H unix:///var/run/docker.sock --mtu ${mtu?c}<#list dockerRegistries as registry> --insecure-registry ${registry}</#list> --cluster-store=consul://${managerIp}:8500 --cluster-advertise=${selfIp}:2375"' > /etc/default/docker
service docker restart
weave launch ${managerIp} || weave connect ${managerIp}
docker rm -f swarm-manager swarm-agent 2>/dev/null || true
docker run -d --restart=always --name swarm-manager -p ${swarmPort}:${swarmPort} swarm manage -H :${swarmPort} --replication --advertise ${selfIp}:${swarmPort} consul://${managerIp}:8500
docker run -d --restart=always --name swarm-agent swarm join --advertise=${selfIp}:2375 consul://${managerIp}:8500
