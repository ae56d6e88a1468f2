# Breaks (or heals) this node's links: drops what comes from the source addresses and what goes to
# the destination addresses. NetworkBreaker passes only the addresses whose rule state must change.
<#list srcIpGroups as group>
iptables -<#if breakLink>A<#else>D</#if> INPUT -s ${group} -j DROP
</#list>
<#list destIpGroups as group>
iptables -<#if breakLink>A<#else>D</#if> OUTPUT -d ${group} -j DROP
</#list>
true
