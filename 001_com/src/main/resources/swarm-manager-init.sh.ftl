#!/bin/bash
# Makes this node the swarm manager: the Docker daemon with the registries and MTU, weave, consul,
# the swarm manager on port ${swarmPort}, a swarm agent, and the cirya-registry when configured.
set -e
echo 'DOCKER_OPTS="-H tcp://0.0.0.0:2375 -H unix:///var/run/docker.sock --mtu ${mtu?c}<#list dockerRegistries as registry> --insecure-registry ${registry}</#list> --cluster-store=consul://${selfIp}:8500 --cluster-advertise=${selfIp}:2375"' > /etc/default/docker
service docker restart
weave launch || true
docker rm -f consul swarm-manager swarm-agent 2>/dev/null || true
docker run -d --restart=always --name consul -p 8500:8500 progrium/consul -server -bootstrap -advertise ${selfIp}
docker run -d --restart=always --name swarm-manager -p ${swarmPort}:${swarmPort} swarm manage -H :${swarmPort} --advertise ${selfIp}:${swarmPort} consul://${selfIp}:8500
docker run -d --restart=always --name swarm-agent swarm join --advertise=${selfIp}:2375 consul://${selfIp}:8500
<#if config.runDockerRegistry>
docker rm -f cirya-registry 2>/dev/null || true
docker run -d --restart=always --name cirya-registry -p ${config.dockerRegistryPort?c}:5000 registry:2
</#if>
