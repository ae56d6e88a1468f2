/*
 * A ServiceRestartFault with its last argument fixed to false. The factory caller supplies both
 * the node set and the restart delay in milliseconds through assisted injection.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted

import javax.inject.Inject

class ServiceAbortRestartFault @Inject constructor(
    ciryaNodeApi: NodeApi,
    @Assisted ciryaNodes: Set<Node>,
    @Assisted restartDelayMillis: Int
) : ServiceRestartFault(ciryaNodeApi, ciryaNodes, restartDelayMillis, false) {
}
