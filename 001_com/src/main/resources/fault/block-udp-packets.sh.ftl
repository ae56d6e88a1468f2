# Drops (or lets in again) UDP packets from the source addresses to port ${destPort?c} of this node.
<#list srcIps as ip><#if InetAddressUtils.isIPv4Address(ip)>
<#if block>
iptables -C INPUT -s ${ip}/32 -p udp --dport ${destPort?c} -j DROP 2>/dev/null || iptables -I INPUT -s ${ip}/32 -p udp --dport ${destPort?c} -j DROP
<#else>
while iptables -D INPUT -s ${ip}/32 -p udp --dport ${destPort?c} -j DROP 2>/dev/null; do :; done
</#if>
</#if></#list>
true
