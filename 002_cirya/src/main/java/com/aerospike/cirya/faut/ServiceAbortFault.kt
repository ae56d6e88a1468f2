/*
 * A ServiceStopFault with its third argument fixed to false; the node set comes from the assisted
 * factory call.
 */
package com.aerospike.cirya.faut

import com.aerospike.cirya.client.api.NodeApi
import com.aerospike.cirya.client.model.Node
import com.google.inject.assistedinject.Assisted

import javax.inject.Inject

class ServiceAbortFault @Inject constructor(
    ciryaNodeApi: NodeApi,
    @Assisted ciryaNodes: Set<Node>
) : ServiceStopFault(ciryaNodeApi, ciryaNodes, false) {
}
