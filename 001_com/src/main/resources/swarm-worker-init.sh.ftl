#!/bin/bash
# Joins this node to the swarm of the manager ${managerIp}: the Docker daemon with the registries
# and MTU, weave connected to the manager, and a swarm agent.
set -e
echo 'DOCKER_OPTS="-H tcp://0.0.0.0:2375 -H unix:///var/run/docker.sock --mtu ${mtu?c}<#list dockerRegistries as registry> --insecure-registry ${registry}</#list> --cluster-store=consul://${managerIp}:8500 --cluster-advertise=${selfIp}:2375"' > /etc/default/docker
service docker restart
weave launch ${managerIp} || weave connect ${managerIp}
docker rm -f swarm-agent 2>/dev/null || true
docker run -d --restart=always --name swarm-agent swarm join --advertise=${selfIp}:2375 consul://${managerIp}:8500
