<#list clientPorts as p><#if p?index < numSeeds>
        node-address-port ${p.ip()} ${p.publicPort()?c}
</#if></#list>
