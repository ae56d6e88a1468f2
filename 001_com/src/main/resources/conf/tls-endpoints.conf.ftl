<#if tlsEndpoints??>
        tls-name ${tlsEndpoints.name}
        tls-port ${tlsEndpoints.tlsPort}
</#if>
