        access-address ${clientAccessAddress}<#if useVirtual??> virtual</#if>
<#if clientAccessPort??>
        access-port ${clientAccessPort?c}
</#if>
