<#-- aerospike.conf of one node. Params (cluster params, then start/restart k=v): namespace,
     replication-factor, memory-size, proto-fd-max. -->
<#assign self><#list ciryaContainer.privateAddresses as a>${a}<#break></#list></#assign>
service {
    proto-fd-max ${.vars["proto-fd-max"]!"15000"}
    cluster-name ${ciryaContainer.group}
}
logging {
    console {
        context any info
    }
}
network {
    service {
        address any
        port 3000
        access-address ${self}
    }
    heartbeat {
        mode mesh
        address ${self}
        port 3002
<#list allContainers as c>
        mesh-seed-address-port <#list c.privateAddresses as a>${a}<#break></#list> 3002
</#list>
        interval 150
        timeout 10
    }
    fabric {
        port 3001
    }
    info {
        port 3003
    }
}
namespace ${namespace!"test"} {
    replication-factor ${.vars["replication-factor"]!"2"}
    memory-size ${.vars["memory-size"]!"1G"}
    storage-engine memory
}
