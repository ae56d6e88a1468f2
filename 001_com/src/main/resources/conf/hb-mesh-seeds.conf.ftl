<#list containersInCluster as c><#if c?index < numSeeds>
        <#if useTls>tls-</#if>mesh-seed-address-port <#if useDns>${c.hostname}<#else><#list c.privateAddresses as a>${a}<#break></#list></#if> <#if useTls>3012<#else>3002</#if>
</#if></#list>
