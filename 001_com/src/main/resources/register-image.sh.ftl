#!/bin/bash
# Builds ${imageName} from the copied Dockerfile and context, and pushes it to ${registry}.
set -e
dockerfile=$(echo '${uri}' | sed 's#^file://##')
docker build -t ${registry}/${imageName} -f "$dockerfile" <#if dockerFolder??>"${dockerFolder}"<#else>"$(dirname "$dockerfile")"</#if>
docker push ${registry}/${imageName}
