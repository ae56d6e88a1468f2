#!/bin/bash
# Creates the group's network ${networkName} through the swarm at ${swarmEndpoint} unless it is
# there; every swarm node runs this, so a lost race counts when the network exists afterwards.
<#if forceNetworkRemove>
docker -H ${swarmEndpoint} network rm ${networkName} 2>/dev/null || true
</#if>
docker -H ${swarmEndpoint} network inspect ${networkName} >/dev/null 2>&1 ||
  docker -H ${swarmEndpoint} network create -d weave<#if networkSubnet??> --subnet ${networkSubnet}</#if> ${networkName} ||
  docker -H ${swarmEndpoint} network inspect ${networkName} >/dev/null
