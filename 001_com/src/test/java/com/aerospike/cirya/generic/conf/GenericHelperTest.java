/*
 * Checks how GenericHelper picks host and port for Aerospike seeds and public endpoints, using a
 * ContainerService proxy over two nodes. Node raw has no port bindings; node mapped publishes 3000
 * as 33000 and 3001 as 33001. A bound port resolves to its public port on the binding's address,
 * and an unbound one falls back to the node's public address with the internal port.
 */
package com.aerospike.cirya.generic.conf;

import static org.junit.Assert.assertEquals;

import com.aerospike.cirya.container.ContainerService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.jclouds.docker.domain.Port;
import org.junit.Test;

public class GenericHelperTest {

    private final NodeMetadata raw = node("raw", "10.0.0.1");
    private final NodeMetadata mapped = node("mapped", "10.0.0.2");
    /**
     * mapped lists 3001 before 3000, so the 3000 binding has to be looked up by port rather than
     * taken as the first entry.
     */
    private final Map<NodeMetadata, List<Port>> bindings = ImmutableMap.of(
            raw, Collections.emptyList(),
            mapped, ImmutableList.of(Port.create("10.0.0.2", 3001, 33001, "tcp"), Port.create("10.0.0.2", 3000, 33000, "tcp")));
    /**
     * getContainersInCluster returns raw then mapped; getPortBindings returns the whole map for a
     * Set argument and one node's list for a single node.
     */
    private final GenericHelper helper = new GenericHelper((ContainerService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ContainerService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getContainersInCluster":
                        return new LinkedHashSet<>(ImmutableList.of(raw, mapped));
                    case "getPortBindings":
                        return args[0] instanceof Set ? bindings : bindings.get(args[0]);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }));

    private static NodeMetadata node(String id, String address) {
        return new NodeMetadataBuilder().ids(id).status(NodeMetadata.Status.RUNNING)
                .publicAddresses(ImmutableList.of(address)).build();
    }

    @Test
    public void seedsTakeTheMappedPortOrTheAddressWithTheInternalPort() throws Exception {
        assertEquals("10.0.0.1:3000,10.0.0.2:33000", helper.aerospikeSeeds("c", 0));
        assertEquals("10.0.0.1:3000", helper.aerospikeSeeds("c", 1));
    }

    @Test
    public void publicEndpointFallsBackToTheAddressAndPort() {
        // 3001 is bound and yields 33001; 3002 is not bound, so the address keeps port 3002; raw
        // has no bindings at all.
        assertEquals(HostAndPort.fromParts("10.0.0.2", 33001), helper.publicEndpoint(mapped, 3001));
        assertEquals(HostAndPort.fromParts("10.0.0.2", 3002), helper.publicEndpoint(mapped, 3002));
        assertEquals(HostAndPort.fromParts("10.0.0.1", 3000), helper.publicEndpoint(raw, 3000));
    }
}
