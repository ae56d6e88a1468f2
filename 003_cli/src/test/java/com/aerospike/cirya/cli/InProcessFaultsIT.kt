/*
 * Launches a two-node Aerospike cluster named asd-inproc through the launcher, then builds in this
 * JVM a Guice injector set up the way the server sets up its own and drives the fault classes
 * directly. Each test passes its faults through applyAndUndo, which adds one fault to a fresh
 * FaultTracker, applies it, runs a check, undoes it and runs a second check. The network checks
 * try connections from host 1 to host 2. tearDown closes the injector's ClusterService before the
 * launcher removes the cluster.
 */
package com.aerospike.cirya.cli

import com.aerospike.cirya.aerospike.AerospikeService
import com.aerospike.cirya.cluster.ClusterService
import com.aerospike.cirya.config.CiryaConfig
import com.aerospike.cirya.fault.ClockSkewInducer
import com.aerospike.cirya.fault.ClusterFault
import com.aerospike.cirya.fault.FaultFactory
import com.aerospike.cirya.fault.FaultTracker
import com.aerospike.cirya.fault.NetworkPartitioner
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Module
import com.google.inject.name.Names
import com.google.inject.util.Modules
import com.strandls.alchemy.inject.AlchemyModule
import com.strandls.alchemy.inject.AlchemyModuleLister
import java.io.File
import org.jclouds.compute.domain.NodeMetadata
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The in-process fault library (com.aerospike.cirya.fault) on an Aerospike cluster of two stand-in
 * hosts that the launcher started: each fault kind applied and undone through a FaultTracker.
 */
class InProcessFaultsIT {

    companion object {
        private lateinit var config: File
        private lateinit var injector: Injector
        private lateinit var factory: FaultFactory
        private lateinit var nodes: List<NodeMetadata>

        @BeforeClass
        @JvmStatic
        fun launch() {
            config = CiryaLauncher.aerospikeOnHosts("asd-inproc", 2)
            assertEquals(0, CiryaLauncher.run("-f", config.path, "launch", "2").exitCode)
            // As the server does: the modules under com.aerospike, with the config file's path.
            injector = Guice.createInjector(Modules.override(AlchemyModuleLister().getModules(AlchemyModule.Environment.Prod, "com.aerospike"))
                .with(Module { binder -> binder.bind(String::class.java).annotatedWith(Names.named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION)).toInstance(config.path) }))
            factory = injector.getInstance(FaultFactory::class.java)
            // Sorting by id gives nodes[0] and nodes[1] the same meaning in every test.
            nodes = injector.getInstance(ClusterService::class.java).getContainers("asd-inproc").sortedBy { it.id }
        }

        @AfterClass
        @JvmStatic
        fun tearDown() {
            injector.getInstance(ClusterService::class.java).close()
            CiryaLauncher.tearDown(config)
        }

        /**
         * applied runs between applyPending and undoApplied; if it throws, undoApplied is not
         * reached and the fault stays on the cluster for the tests that follow.
         */
        fun applyAndUndo(fault: ClusterFault, applied: () -> Unit, undone: () -> Unit) {
            val tracker = FaultTracker()
            tracker.addFault(fault)
            tracker.applyPending()
            applied()
            tracker.undoApplied()
            undone()
        }
    }

    /**
     * isAsdRunning answers with a map keyed by node, and single() requires exactly one entry, the
     * one asked for.
     */
    private fun running(node: NodeMetadata) = injector.getInstance(AerospikeService::class.java).isAsdRunning(setOf(node)).values.single()

    /**
     * True when host 1 can open a connection to host 2 on the given port.
     */
    private fun reaches(port: Int) = CiryaLauncher.reaches(1, 2, port)

    @Test
    fun serviceFaultsStopAndStartTheServer() {
        applyAndUndo(factory.createAsdStopFault(setOf(nodes[0])), { assertTrue(!running(nodes[0])) }, { assertTrue(running(nodes[0])) })
        applyAndUndo(factory.createAsdAbortFault(setOf(nodes[1])), { assertTrue(!running(nodes[1])) }, { assertTrue(running(nodes[1])) })
        // A restart fault leaves the server running both after apply and after undo.
        applyAndUndo(factory.createAsdRestartFault(setOf(nodes[0]), 0), { assertTrue(running(nodes[0])) }, { assertTrue(running(nodes[0])) })
    }

    @Test
    fun networkFaultsBlockAndHeal() {
        applyAndUndo(factory.createBreakLinkFault(nodes[0], nodes[1]), { assertTrue(!reaches(3000)) }, { assertTrue(reaches(3000)) })
        // The TCP link fault cuts only port 3000, so 3002 on the same host must stay reachable.
        applyAndUndo(factory.createBreakTcpLinkFault(nodes[0], nodes[1], 3000),
            { assertTrue(!reaches(3000) && reaches(3002)) }, { assertTrue(reaches(3000)) })
        applyAndUndo(factory.createBlockInboundTcpPortFault(setOf(nodes[1]), 3000),
            { assertTrue(!reaches(3000) && reaches(3002)) }, { assertTrue(reaches(3000)) })
        // partitionToSingleNodes gives each node a part of its own, so while applied no node
        // reaches another on 3002.
        val partition = injector.getInstance(NetworkPartitioner::class.java).partitionToSingleNodes(nodes.toSet())
        applyAndUndo(factory.createPartitionClusterFault(partition), { assertTrue(!reaches(3002)) }, { assertTrue(reaches(3002)) })
    }

    @Test
    fun clockSkewAndPause() {
        val inducer = injector.getInstance(ClockSkewInducer::class.java)
        fun skew() = inducer.getSkewInfo(setOf(nodes[0])).values.single()
        // Both reads sit inside eventually, which reruns them until currentSkew shows 120 and then
        // 0.
        applyAndUndo(factory.createClockSkewFault(120, 0, setOf(nodes[0])),
            { CiryaLauncher.eventually { assertEquals(120, skew().currentSkew) } }, { CiryaLauncher.eventually { assertEquals(0, skew().currentSkew) } })
        // runCatching turns a throw into a failure result; the pause fault's apply must throw on
        // these hosts.
        assertTrue(runCatching { factory.createPauseContainersFault(setOf(nodes[0])).apply() }.isFailure)
    }
}
