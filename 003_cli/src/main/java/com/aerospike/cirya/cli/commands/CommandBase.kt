/*
 * Serves as the base for picocli subcommands: it reads the cluster id and API clients from the
 * parent CiryaCli, turns user-typed node references into node ids, and prints node listings.
 * picocli must inject ciryaCli before any lazy property or helper is used. resolveNodeIds splits
 * and expands "all" references, then hands the rest to userIdsToNodeIds. That method tries index,
 * random or principal forms first, then plain node ids, then application ids. For listings, psDo
 * loads detailed nodes, optionally groups them by Aerospike cluster key, and printNodes runs a
 * script on each node to find extra addresses.
 */
package com.aerospike.cirya.cli.commands

import com.aerospike.cirya.cli.CiryaCli
import com.aerospike.cirya.client.api.AerospikeApi
import com.aerospike.cirya.client.api.ClusterApi
import com.aerospike.cirya.client.api.ContainerGroupApi
import com.aerospike.cirya.client.api.FaultApi
import com.aerospike.cirya.client.api.InfrastructureApi
import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.google.common.net.HostAndPort
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine
import java.io.File
import java.nio.charset.Charset
import java.util.Random

abstract class CommandBase : Runnable {

    /**
     * picocli sets this to the parent command while parsing; it is null before that, so every lazy
     * property below would throw on its non-null assertion if read too early.
     */
    @CommandLine.ParentCommand
    protected var ciryaCli: CiryaCli? = null

    /**
     * Each lazy value is read from ciryaCli once and cached for the life of this command.
     */
    protected val clusterId: String by lazy {
        ciryaCli!!.clusterId
    }

    protected val clusterApi: ClusterApi by lazy {
        ciryaCli!!.clusterApi
    }

    protected val nodeApi: NodeApi by lazy {
        ciryaCli!!.nodeApi
    }

    protected val aerospikeApi: AerospikeApi by lazy {
        ciryaCli!!.aerospikeApi
    }

    protected val containerGroupApi: ContainerGroupApi by lazy {
        ciryaCli!!.containerGroupApi
    }

    protected val infrastructureApi: InfrastructureApi by lazy {
        ciryaCli!!.infrastructureApi
    }

    protected val faultApi: FaultApi by lazy {
        ciryaCli!!.faultApi
    }

    protected fun resolveFile(file: File): File {
        return ciryaCli!!.resolveFile(file)
    }

    companion object {
        const val AEROSPIKE_CLIENT_PORT = 3000
        const val NODE_DETAIL_SCRIPT = "/cli-scripts/inspect-container-extension.sh.ftl"
    }

    /**
     * Splits at the first "=", so "a=b=c" gives key "a" and value "b=c", and "=x" gives an empty
     * key; associate keeps the last value when a key repeats, and an entry without "=" throws.
     */
    protected fun keyValuesToMap(params: Array<String>): Map<String, String> {
        return params.associate {
            val split = it.indexOf("=")
            if (split == -1) {
                throw RuntimeException("Expected key=value - Illegal argument: $it")
            }
            val key = it.substring(0, split)
            val value = it.substring(split + 1)
            Pair(key, value)
        }
    }

    /**
     * Loads the resource from the classpath relative to CiryaCli and decodes it with the platform
     * default charset.
     */
    private fun readResource(resourcePath: String) = CiryaCli::class.java.getResourceAsStream(resourcePath).use {
        IOUtils.toString(it, Charset.defaultCharset())
    }

    @Throws(Exception::class)
    protected fun userIdsToNodeIds(userIds: Set<String>): Map<String, String> {
        // Works on a copy because matched ids are removed from it below.
        val ids = HashSet(userIds)
        // ids like {0}, [r] or (p) pick a cluster node by index, a random node, or the principal
        val indexedIdsMatching = ids.filter {
            // Whitespace around the brackets is allowed, and "r+" accepts one or more r's.
            it.matches("\\s*\\{([\\d]+|r+|p)}\\s*".toRegex()) ||
                    it.matches("\\s*\\[([\\d]+|r+|p)]\\s*".toRegex()) ||
                    it.matches("\\s*\\(([\\d]+|r+|p)\\)\\s*".toRegex())
        }
        val result = HashMap<String, String?>()
        val random = Random()
        val requireAsdIdMatching = HashSet<String>()
        if (!indexedIdsMatching.isEmpty()) {
            ids.removeAll(indexedIdsMatching)
            val nodes = clusterApi.nodes(clusterId)
            indexedIdsMatching.forEach { id ->
                val indexStr = id.replace("\\W".toRegex(), "")
                if (indexStr == "p") {
                    try {
                        val principals = aerospikeApi.principals(clusterId)
                        // Only a single principal is accepted; with zero or several, an error is
                        // printed and the id gets no entry, so it is silently absent from the
                        // returned map.
                        if (principals.size == 1) {
                            result[id] = principals.first()
                        } else {
                            val errorStr = if (principals.size == 0) "Principal not found" else "There are multiple principals: ${principals.joinToString(",")}"
                            System.err.println(errorStr)
                        }
                    } catch (e: Exception) {
                        throw RuntimeException("Error while retrieving principal", e)
                    }
                } else {
                    // With "r" the index is random in [0, size); with no nodes it stays 0 and
                    // falls into the out-of-range branch.
                    var index = if (indexStr == "r" && nodes.isNotEmpty()) random.nextInt(nodes.size) else 0
                    if (indexStr.matches("\\d+".toRegex())) {
                        index = indexStr.toInt()
                    }
                    // For example, {5} on a three-node cluster maps to null here and is retried as
                    // an application id later.
                    if (index >= nodes.size) {
                        result[id] = null
                    } else {
                        result[id] = nodes[index].id
                    }
                }
            }
        }
        // Plain ids start as null, so any that the node lookup does not return remain detectable
        // as unresolved.
        for (id in ids) {
            result[id] = null
        }
        // At this point ids holds only the plain, non-indexed ids.
        val map = nodeApi.nodesByIds(ids.toList())
        for ((key, value) in map) {
            result[key] = value?.id
        }
        // Any id still null, whether a plain id not found or an index out of range, is retried as
        // an application id within the current cluster.
        result.forEach { (id, nodeId) -> if (nodeId == null) requireAsdIdMatching.add(id) }
        if (!requireAsdIdMatching.isEmpty()) {
            result.putAll(clusterApi.appIdsToNodeIds(this.clusterId, requireAsdIdMatching.toList()))
        }
        // Ids still unresolved are reported on stderr and then filtered out of the result.
        result.forEach { (id, node) -> if (node == null) System.err.println("Unknown node: $id") }

        return result
                .filter { it.value != null }
                .mapValues { pair -> pair.value!! }
    }

    /**
     * For example, ["a, b", "c2:all"] yields a, b and c2:all; "c2:all" expands to every node id of
     * cluster c2, while a bare "all" uses this command's cluster.
     */
    fun resolveNodeIds(userNodeIds: Collection<String>): Set<String> {
        val flattened = userNodeIds.map { it.split("\\s*,\\s*".toRegex()) }.flatten().toMutableSet()
        val clusterNodesRegex = Regex("(.*:)?all")

        val needClusterIdExpansion = flattened.filter { it.matches(clusterNodesRegex) }
        flattened.removeAll(needClusterIdExpansion)
        val resolved = mutableSetOf<String>()

        val clusterIdRetainRegex = Regex(":.*")
        for (it in needClusterIdExpansion) {
            // Removes everything from the first colon, so "c2:all" becomes "c2".
            val clusterId = if (it.contains(":")) it.replace(clusterIdRetainRegex, "") else this.clusterId
            resolved.addAll(clusterApi.nodeIds(clusterId))
        }

        // Collected into a set, so a node named both directly and through "all" appears once.
        resolved.addAll(userIdsToNodeIds(flattened).values)
        return resolved
    }

    fun getApplicationIds(nodes: Collection<Node>): Map<Node, String> {
        val map = nodeApi.appIds(nodes.map { it.id })
        // Maps each returned id back to the first Node with that id; first throws if the API
        // returns an id not present in nodes.
        return map.mapKeys { (id, _) -> nodes.first { it.id == id } }
    }

    /**
     * For a container id "c1:abcdef1234567890" this returns "c1:abcdef123456"; an internal id
     * containing a dot is kept whole, and non-container nodes are returned unchanged.
     */
    protected fun printableNodeId(node: Node): String {
        val id = node.id
        if (!node.isContainer) {
            return id
        }
        val parts = id.split(":")
        if (parts.size < 2) {
            return id
        }
        val internalId = parts.last()
        val clusterParts = parts.subList(0, parts.size - 1)
        return clusterParts.joinToString(":") + ":" + if (internalId.indexOf(".") < 0) StringUtils.left(internalId, 12) else internalId
    }

    fun printNodesHeader() {
        // Column order here must match the tab-separated row built in printNodes.
        println("ID\tName\tService-ID\tService-Status\tIP-Addresses\tPorts\tStarted\tImage")
    }

    fun printNodes(nodes: Collection<Node>, asIds: Map<Node, String?>, statuses: Map<Node, Boolean>) {

        // One call runs the detail script on all nodes; each node's output is searched for lines
        // starting with "ips=".
        val responses = nodeApi.runScript(nodes.map { it.id }, true, readResource(NODE_DETAIL_SCRIPT))

        nodes.forEach {
            val response = responses[it.id]
            val internalIps = mutableSetOf<String>()
            response?.output?.let { output ->
                output.split("\n").forEach { line ->
                    if (line.startsWith("ips=")) {
                        internalIps.addAll(line.replace("^ips=".toRegex(), "").split("\\s+".toRegex()).dropLastWhile { ip -> ip.isEmpty() }.toSet())
                        internalIps.removeAll(it.privateAddresses)
                    }
                }
            }
            // A suspended node shows as paused whatever its running flag; a node missing from
            // statuses counts as stopped.
            val serviceStatus = if (it.status == Node.StatusEnum.SUSPENDED)
                " Paused"
            else (if (statuses[it] == true) "Running" else "Stopped")
            val ips = StringBuilder()
            ips.append("host-only:").append(internalIps.joinToString(","))
            ips.append(";")
            ips.append("private:").append(it.privateAddresses.joinToString(","))
            ips.append(";")
            ips.append("public:").append(it.publicAddresses.joinToString(","))
            val ports = it.portMapping.map {
                entry -> "${entry.key}->${entry.value.host}:${entry.value.port}"
            }.joinToString(",")
            // Nodes without a service id show "N/A".
            val serviceId = asIds[it] ?: "N/A"
            println(printableNodeId(it) + "\t" + it.name + "\t" + serviceId + "\t" + serviceStatus + "\t" + ips + "\t" + ports + "\t" + it.startTime + "\t" + it.imageId)
        }
    }

    fun printNodesMultiline(nodes: Collection<Node>, appIds: Map<Node, String>, statuses: Map<Node, Boolean>) {

        val responses = nodeApi.runScript(nodes.map { it.id }, true, readResource(NODE_DETAIL_SCRIPT))

        nodes.forEachIndexed { index, node ->
            val response = responses[node.id]
            val internalIps = mutableSetOf<String>()
            response?.output?.let {
                it.split("\n").forEach { line ->
                    if (line.startsWith("ips=")) {
                        internalIps.addAll(line.replace("^ips=".toRegex(), "").split("\\s+".toRegex()).dropLastWhile { ip -> ip.isEmpty() }.toSet())
                        internalIps.removeAll(node.privateAddresses)
                    }
                }
            }
            val serviceStatus = if (node.status == Node.StatusEnum.SUSPENDED)
                " Paused"
            else (if (statuses[node] == true) "Running" else "Stopped")

            println("Id: " + printableNodeId(node))
            println("Name: " + node.name)
            println("Service Id: " + (appIds[node] ?: "N/A"))
            println("Service Status: $serviceStatus")
            println("Started: " +node.startTime)
            println("Image: " +node.imageId)

            println("Host-only addresses:")
            internalIps.forEach { println("\t$it") }
            println("Private addresses:")
            node.privateAddresses.forEach { println("\t$it") }
            println("Public addresses:")
            node.publicAddresses.forEach { println("\t$it") }
            println("Ports:")
            // Sorts ports numerically, so "80" comes before "3000"; a key that is not an integer
            // makes toInt throw.
            val sortedPorts = node.portMapping.toSortedMap { o1, o2 ->  o1.toInt().compareTo(o2.toInt() )}
            sortedPorts.forEach {
                entry -> println("\t" + entry.key + " -> " + HostAndPort.fromParts(entry.value.host, entry.value.port.toInt()))
            }

            // Blank lines separate nodes, with none after the last.
            if (index != nodes.size - 1) {
                println()
            }
        }
    }

    /**
     * Prints the nodes of clusterId, either as one flat list with their service ids or grouped by
     * each node's Aerospike cluster key with Aerospike node ids.
     */
    fun psDo(clusterId: String, isGroupByCluster: Boolean) {
        val nodesDetailed = clusterApi.nodesDetailed(clusterId)
        val nodes = nodesDetailed.map { it.node }
        val idToNodeMap = nodesDetailed.map { it.node.id to it.node }.toMap()
        val statuses = nodesDetailed.map {
            Pair(it.node, it.isServiceRunning)
        }.toMap()
        val appIds = nodesDetailed.map {
            Pair(it.node, it.serviceId)
        }.toMap()
        printNodesHeader()
        val (asIds, groupedNodes) = if (isGroupByCluster) {
            // Asks every node for its "node" and "statistics" info in one call.
            val infoMap = aerospikeApi.asinfoOptimistic(nodes.map { it.id }, 100, listOf("node", "statistics"))
            // The Aerospike node id is the first key under "node"; a node with no response maps to
            // null.
            val asIdsByNodeId = infoMap.mapValues {
                    (_, value) -> value?.get("node")?.keys?.first()
            }
            // The non-null assertion requires every id in infoMap to be one of this cluster's node
            // ids.
            val asIds = asIdsByNodeId.mapKeys { idToNodeMap[it.key]!! }
            val clusterKeyByNodeId = infoMap.mapValues { (_, value) -> value?.get("statistics")?.get("cluster_key") }
            val nodeClusterKeyMap = clusterKeyByNodeId.mapKeys { idToNodeMap[it.key]!! }
            val clusterKeyToNodes = mutableMapOf<String, MutableList<Node>>()
            nodeClusterKeyMap.forEach { (node, clusterKey) ->
                var key = clusterKey ?: "Dead Nodes"
                key = if (key == "0") "Orphans" else key
                clusterKeyToNodes.getOrPut(key) { mutableListOf() }.add(node)
            }
            Pair(asIds, clusterKeyToNodes)
        } else Pair(appIds, mapOf("" to nodes))
        groupedNodes.forEach { (clusterKey, cluster) ->
            if (clusterKey == "Orphans" || clusterKey == "Dead Nodes") {
                // These group names are printed only when there is more than one group; real keys
                // always get a "Cluster Key:" header.
                if (groupedNodes.size > 1) {
                    println("$clusterKey")
                }
            } else if (!clusterKey.isNullOrBlank()) {
                println("Cluster Key: $clusterKey")
            }
            printNodes(cluster, asIds, statuses)
            if (groupedNodes.size > 1) {
                println("")
            }
        }
    }
}
