# Delays (or stops delaying) packets from ${ipSrcAddr}:${srcPort} to ${ipDestAddr}:${destPort} by
# ${delayTime} ms on the interface of the default route (needs the kernel's netem qdisc).
dev=$(ip -o -4 route show to default | awk '{print $5; exit}')
<#if delay>
tc qdisc show dev "$dev" | grep -q 'qdisc prio 1:' || tc qdisc add dev "$dev" root handle 1: prio
tc qdisc replace dev "$dev" parent 1:3 handle 30: netem delay ${delayTime}ms
tc filter add dev "$dev" protocol ip parent 1:0 prio 3 u32 match ip dst ${ipDestAddr}/32 match ip dport ${destPort} 0xffff flowid 1:3
<#else>
tc qdisc del dev "$dev" root 2>/dev/null
true
</#if>
