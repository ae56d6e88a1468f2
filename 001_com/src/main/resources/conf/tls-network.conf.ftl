<#list tlsCerts as name, cert>
    tls ${name} {
        ca-file /etc/aerospike/tls/${name}/${cert.caFile?keep_after_last("/")}
        cert-file /etc/aerospike/tls/${name}/${cert.certFile?keep_after_last("/")}
        key-file /etc/aerospike/tls/${name}/${cert.keyFile?keep_after_last("/")}
    }
</#list>
