# Blocks (or allows again) this node's connections to the given endpoints.
<#list destEps as ep><#if InetAddressUtils.isIPv4Address(ep.ip)>
<#assign rule>OUTPUT -d ${ep.ip}/32 -p <#if ep.tcp>tcp<#else>udp</#if> --dport ${ep.port?c} -j REJECT</#assign>
<#if block>
iptables -C ${rule} 2>/dev/null || iptables -I ${rule}
<#else>
while iptables -D ${rule} 2>/dev/null; do :; done
</#if>
</#if></#list>
true
