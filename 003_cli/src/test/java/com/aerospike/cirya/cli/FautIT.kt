/*
 * Runs each fault from FaultFactory on a live two-node Aerospike cluster on hosts from
 * stubs/hosts. launch starts the cluster with the launcher, begins a REST session on the same
 * config and builds the factory with Guice and FautModule on that client. applyAndUndo drives
 * every fault through a fresh FaultTracker and checks the state after apply and again after undo.
 * Node ids have the form asd-faut:address, so sorting by id puts host 1 in nodes[0] and host 2 in
 * nodes[1] for CiryaLauncher.reaches.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.client.CiryaApiClient
import com.aerospike.cirya.client.api.ClusterApi
import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.api.SessionApi
import com.aerospike.cirya.client.model.Node
import com.aerospike.cirya.faut.ClockSkewFault
import com.aerospike.cirya.faut.ClusterFault
import com.aerospike.cirya.faut.FaultFactory
import com.aerospike.cirya.faut.FaultTracker
import com.aerospike.cirya.faut.FautModule
import com.google.inject.Guice
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The fault library faut, through the REST client, on an Aerospike cluster of two stand-in hosts
 * that the launcher started: each fault kind applied and undone through a FaultTracker.
 */
class FautIT {

    companion object {
        private lateinit var config: File
        private lateinit var factory: FaultFactory
        private lateinit var nodeApi: NodeApi
        private lateinit var faultApi: FaultApi
        private lateinit var nodes: List<Node>


        /**
         * Waits for the nodes to re-form, then counts cluster keys in ps -g: 1 means one cluster,
         * 2 means the nodes are split.
         */
        fun clusterKeys(): Int {
            Thread.sleep(3000)
            return Regex("Cluster Key: ").findAll(CiryaLauncher.run("-f", config.path, "ps", "-g").out).count()
        }

        /** Applies the fault through a tracker, checks it, undoes it and checks again. */
        fun applyAndUndo(fault: ClusterFault, applied: () -> Unit, undone: () -> Unit) {
            val tracker = FaultTracker()
            tracker.addFault(fault)
            tracker.applyPending()
            applied()
            tracker.undoApplied()
            undone()
        }

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-faut", 2)
            assertEquals(0, CiryaLauncher.run("-f", config.path, "launch", "2").exitCode)
            val client = CiryaApiClient().apply { basePath = "http://localhost:${CiryaLauncher.port}/rest/v1" }
            SessionApi(client).begin(config.path)
            // Guice gives the faults FaultApi and NodeApi bound to this client and its session.
            factory = Guice.createInjector(FautModule(client)).getInstance(FaultFactory::class.java)
            nodeApi = NodeApi(client)
            faultApi = FaultApi(client)
            // Sorting keeps nodes[0] and nodes[1] the same in every test.
            nodes = ClusterApi(client).nodes("asd-faut").sortedBy { it.id }
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            CiryaLauncher.tearDown(config)
        }
    }

    /**
     * A node missing from the map, or mapped to false, counts as not running.
     */
    private fun running(node: Node) = nodeApi.serviceStatus(listOf(node.id))[node.id] == true

    @Test
    fun serviceFaultsStopAndStartTheServer() {
        applyAndUndo(factory.createServiceStopFault(setOf(nodes[0])), { assertTrue(!running(nodes[0])) }, { assertTrue(running(nodes[0])) })
        applyAndUndo(factory.createServiceAbortFault(setOf(nodes[1])), { assertTrue(!running(nodes[1])) }, { assertTrue(running(nodes[1])) })
        // A restart must leave the server running after apply and after undo alike.
        applyAndUndo(factory.createServiceRestartFault(setOf(nodes[0]), 0), { assertTrue(running(nodes[0])) }, { assertTrue(running(nodes[0])) })
    }

    @Test
    fun networkFaultsBlockAndHeal() {
        applyAndUndo(factory.createBreakLinkFault(setOf(nodes[0]), setOf(nodes[1])),
            { assertTrue(!CiryaLauncher.reaches(1, 2, 3000)) }, { assertTrue(CiryaLauncher.reaches(1, 2, 3000)) })
        // Port 3002 staying reachable shows that only port 3000 is blocked, not the whole link.
        applyAndUndo(factory.createBreakTcpLinkFault(nodes[0], nodes[1], 3000),
            { assertTrue(!CiryaLauncher.reaches(1, 2, 3000) && CiryaLauncher.reaches(1, 2, 3002)) }, { assertTrue(CiryaLauncher.reaches(1, 2, 3000)) })
        applyAndUndo(factory.createBlockInboundTcpPortFault(setOf(nodes[1]), 3000),
            { assertTrue(!CiryaLauncher.reaches(1, 2, 3000) && CiryaLauncher.reaches(1, 2, 3002)) }, { assertTrue(CiryaLauncher.reaches(1, 2, 3000)) })
        // Two singleton groups split the cluster in two; undo must bring back one cluster key.
        applyAndUndo(factory.createPartitionClusterFault(setOf(setOf(nodes[0]), setOf(nodes[1]))),
            { assertEquals(2, clusterKeys()) }, { assertEquals(1, clusterKeys()) })
    }

    @Test
    fun clockSkewAndPause() {
        fun skew() = faultApi.skewInspect(listOf(nodes[0].id))[nodes[0].id]!!
        // The skew is written at the skew thread's own pace, so each check retries through
        // eventually until it sees 120 and then 0.
        applyAndUndo(factory.createClockSkewFault(120, 0, setOf(nodes[0]), true),
            { CiryaLauncher.eventually { assertEquals(120, skew().currentSkew) } }, { CiryaLauncher.eventually { assertEquals(0, skew().currentSkew) } })
        // A node outside the cluster; it only feeds the spread below, which is computed but never
        // applied.
        val third = Node().id("asd-faut:third").name("third")
        val spread = factory.createClusterClockSkewFault(-5, 0, setOf(nodes[0], nodes[1], third)).equivalentFaults
            .map { (it as ClockSkewFault).skewSeconds }
        // The cluster skew must give one ClockSkewFault per node, three here, each between -2 and
        // 3 seconds.
        assertTrue(spread.toString(), spread.size == 3 && spread.all { it in -2..3 })
        val pause = runCatching { factory.createPauseNodesFault(setOf(nodes[0])).apply() }.exceptionOrNull()
        // Pausing these nodes is expected to throw, so apply must fail.
        assertTrue(pause.toString(), pause != null)
    }
}
