/*
 * Mutable pair of source and destination NodeEndpoint values, filled through setters;
 * DelayNetworkFault takes a list of them.
 */
package com.aerospike.cirya.fault;

public class Endpoints {

    private NodeEndpoint source;
    private NodeEndpoint destination;

    public NodeEndpoint getSource() {
        return source;
    }

    public NodeEndpoint getDestination() {
        return destination;
    }

	public void setSource(NodeEndpoint source) {
		this.source = source;
	}

	public void setDestination(NodeEndpoint destination) {
		this.destination = destination;
	}
}
