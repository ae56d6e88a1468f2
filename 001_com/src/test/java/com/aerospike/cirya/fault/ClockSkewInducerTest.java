/*
 * Tests ClockSkewInducer, ClockSkewFault and ClusterClockSkewFault against a ContainerService
 * proxy. Instead of running ssh, the proxy records for each node the skew string found in a
 * script's echo "..." and replies with it. Each check sleeps half a second before reading what was
 * recorded, giving the inducer's writes time to land. The tests cover how overlapping faults
 * combine and undo, that healing retries failed writes of zero, and how a cluster skew is spread
 * over nodes.
 */
package com.aerospike.cirya.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aerospike.cirya.container.ContainerService;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Proxy;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jclouds.compute.domain.ExecResponse;
import org.jclouds.compute.domain.NodeMetadata;
import org.jclouds.compute.domain.NodeMetadataBuilder;
import org.junit.After;
import org.junit.Test;

public class ClockSkewInducerTest {

    /** The skew each node's faketime file holds, as the inducer writes it over ssh. */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private volatile boolean closed;
    /** How many of the next writes of a zero skew fail, as an ssh call can. */
    private final AtomicInteger failingZeroWrites = new AtomicInteger();
    /**
     * The proxy answers only isClosed, getStatus (always RUNNING) and runScript; any other call
     * throws UnsupportedOperationException, so the tests fail if the inducer begins using another
     * method.
     */
    private final ClockSkewInducer inducer = new ClockSkewInducer((ContainerService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ContainerService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "isClosed":
                        return closed;
                    case "getStatus":
                        return NodeMetadata.Status.RUNNING;
                    case "runScript":
                        Map<NodeMetadata, ExecResponse> responses = new HashMap<>();
                        for (NodeMetadata node : (Set<NodeMetadata>) args[0]) {
                            // The first quoted echo argument is taken as the skew, e.g. echo
                            // "+120" records "+120".
                            Matcher echo = Pattern.compile("echo \"([^\"]+)\"").matcher((String) args[1]);
                            // Only an echoed "+0" consumes the counter; because the check precedes
                            // the decrement, a value of 2 makes exactly two such writes throw
                            // before the third is recorded.
                            if (echo.find() && echo.group(1).equals("+0") && failingZeroWrites.getAndDecrement() > 0) {
                                throw new IOException("ssh write failed");
                            }
                            // find(0) resets the matcher and searches from the start, since the
                            // find above may have been skipped by short-circuiting or already
                            // consumed; a script without echo leaves the recorded value as it was.
                            if (echo.find(0)) {
                                files.put(node.getId(), echo.group(1));
                            }
                            // The reply's output is the node's current recorded skew, or empty if
                            // nothing was ever written.
                            responses.put(node, new ExecResponse(files.getOrDefault(node.getId(), ""), "", 0));
                        }
                        return responses;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }));

    private static NodeMetadata node(String id) {
        return new NodeMetadataBuilder().ids(id).status(NodeMetadata.Status.RUNNING).build();
    }

    /**
     * Returns null if nothing was recorded for the node within the half second.
     */
    private String skewOf(NodeMetadata node) throws InterruptedException {
        Thread.sleep(500);
        return files.get(node.getId());
    }

    @After
    public void close() {
        closed = true;
    }

    @Test
    public void skewsAddUpRampOverTheirIntervalAndGoBackOnUndo() throws Exception {
        NodeMetadata a = node("a");
        // whole applies 120 s at once (interval 0); ramp asks for 30 with an interval of 1000 and,
        // half a second in, has applied none of it yet.
        ClockSkewFault whole = new ClockSkewFault(inducer, 120, 0, ImmutableSet.of(a));
        ClockSkewFault ramp = new ClockSkewFault(inducer, 30, 1000, ImmutableSet.of(a));
        whole.apply();
        assertEquals("+120", skewOf(a));
        ramp.apply();
        assertEquals("+120", skewOf(a));
        // The node's current skew is 120, made of the whole fault's 120 and the ramp's 0 so far.
        ClockSkewInducer.NodeSkewInfo info = inducer.getSkewInfo(ImmutableSet.of(a)).get(a);
        assertEquals(120, info.getCurrentSkew());
        assertEquals(ImmutableSet.of(120, 0), info.getFaultsState().stream()
                .map(ClockSkewInducer.ClockSkewFaultState::getAppliedSkewSeconds).collect(Collectors.toSet()));
        // With whole undone only the ramp's applied 0 is left, so the file shows "+0"; heal then
        // drops every fault state for the node and keeps it at "+0".
        whole.undo();
        assertEquals("+0", skewOf(a));
        inducer.heal(ImmutableSet.of(a));
        assertEquals("+0", skewOf(a));
        assertTrue(inducer.getSkewInfo(ImmutableSet.of(a)).get(a).getFaultsState().isEmpty());
    }

    @Test
    public void aHealedNodeIsWrittenAgainUntilItsZeroSkewGoesThrough() throws Exception {
        NodeMetadata a = node("a");
        new ClockSkewFault(inducer, 120, 0, ImmutableSet.of(a)).apply();
        assertEquals("+120", skewOf(a));
        // Both of the next two "+0" writes fail, so reaching "+0" shows heal keeps rewriting the
        // zero skew until a write goes through.
        failingZeroWrites.set(2);
        inducer.heal(ImmutableSet.of(a));
        assertEquals("+0", skewOf(a));
    }

    @Test
    public void aClusterSkewSpreadsFromMinusHalfToPlusHalf() throws Exception {
        // Whatever method is called, the factory builds a ClockSkewFault from its first three
        // arguments: skew, interval, nodes.
        FaultFactory factory = (FaultFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FaultFactory.class}, (proxy, method, args) ->
                        new ClockSkewFault(inducer, (int) args[0], (int) args[1], (Set<? extends NodeMetadata>) args[2]));
        List<NodeMetadata> nodes = List.of(node("n0"), node("n1"), node("n2"));
        // Each fault carries one container id, which keys the map. A skew of 101 over three nodes
        // puts n0 at -50 and n2 at 51, ends exactly 101 apart, with n1 somewhere in between.
        Map<String, Integer> skews = new ClusterClockSkewFault(factory, 101, 0, new java.util.LinkedHashSet<>(nodes))
                .createFaults().stream().map(f -> (ClockSkewFault) f)
                .collect(Collectors.toMap(f -> f.getContainerIds().iterator().next(), ClockSkewFault::getSkewSeconds));
        assertEquals(-50, (int) skews.get("n0"));
        assertEquals(51, (int) skews.get("n2"));
        assertTrue(skews.get("n1") >= -50 && skews.get("n1") <= 50);
        // A skew of -101 still keeps the middle node within -50 to 50.
        int negative = ((ClockSkewFault) new ClusterClockSkewFault(factory, -101, 0, new java.util.LinkedHashSet<>(nodes))
                .createFaults().stream().filter(f -> ((ClockSkewFault) f).getContainerIds().contains("n1")).findAny().get())
                .getSkewSeconds();
        assertTrue(String.valueOf(negative), negative >= -50 && negative <= 50);
        // A one-node cluster receives the whole 101 unsplit.
        Set<ClusterFault> single = new ClusterClockSkewFault(factory, 101, 0, ImmutableSet.of(nodes.get(0))).createFaults();
        assertEquals(101, ((ClockSkewFault) single.iterator().next()).getSkewSeconds());
    }
}
