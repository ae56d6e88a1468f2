# Blocks (or opens again) TCP port ${port?c} of this node to other hosts.
<#list selfIps as ip><#if InetAddressUtils.isIPv4Address(ip)>
<#if block>
iptables -C INPUT -d ${ip}/32 -p tcp --dport ${port?c} -j DROP 2>/dev/null || iptables -I INPUT -d ${ip}/32 -p tcp --dport ${port?c} -j DROP
<#else>
while iptables -D INPUT -d ${ip}/32 -p tcp --dport ${port?c} -j DROP 2>/dev/null; do :; done
</#if>
</#if></#list>
true
