name=${node_name}
greeting=${greeting}
interval=${interval}
