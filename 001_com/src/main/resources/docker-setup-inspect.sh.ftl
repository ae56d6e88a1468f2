#!/bin/bash
# Reports this node's Docker swarm setup as the lines DockerSwarmPoolContainerService checks: the
# running containers' commands (swarm manage / swarm join, cirya-registry), then name=value lines.
args() { docker inspect -f '{{join .Args " "}}' "$1" 2>/dev/null; }
docker ps --no-trunc --format '{{.Names}} {{.Command}}'
echo "swarmManagerIp=$(args swarm-agent | grep -o 'consul://[^:/ ]*' | sed 's#consul://##')"
echo "selfIps=$(hostname -I | xargs)"
echo "swarmAdvertisedIp=$(args swarm-agent | grep -o -- '--advertise=[^: ]*' | sed 's/--advertise=//')"
echo "weavePeers=$(weave status peers 2>/dev/null | grep -c '^[^ ]')"
echo "registriesString=$(grep -h DOCKER_OPTS /etc/default/docker 2>/dev/null)"
echo "consulListeningIp=$(args consul | grep -o -- '-advertise [^ ]*' | sed 's/-advertise //')"
echo "registryPorts=$(docker inspect -f '{{json .HostConfig.PortBindings}}' cirya-registry 2>/dev/null | grep -o '"HostPort":"[0-9]*"')"
