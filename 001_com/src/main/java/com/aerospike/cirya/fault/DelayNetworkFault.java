/*
 * Adds or removes a fixed delay on the network paths named by a list of source and destination
 * endpoints, by passing them to a NetworkDelayer. apply and undo both route through one private
 * method with a flag that selects delay or heal. Lombok generates getters and field-based equals
 * and hashCode.
 */
package com.aerospike.cirya.fault;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delays network traffic by a given number of milliseconds.
 */
@Getter
@EqualsAndHashCode
public class DelayNetworkFault implements ClusterFault {

	private final static Logger log = LoggerFactory.getLogger(DelayNetworkFault.class);

	private final Provider<ExecutorService> executorServiceProvider;
	private final NetworkDelayer networkDelayer;
	private final List<Endpoints> endpoints;
	private final int delayMs;
	/**
	 * A pretty-printing writer built from the injected ObjectMapper.
	 */
	ObjectWriter writer;

	@Inject
	public DelayNetworkFault(final ObjectMapper objectMapper, final NetworkDelayer networkDelayer, 
			final Provider<ExecutorService> executorServiceProvider, 
			@Assisted final List<Endpoints> endpoints, 
			@Assisted final int delayMs) {
		this.networkDelayer = networkDelayer;
		this.executorServiceProvider = executorServiceProvider;
		this.endpoints = endpoints;
		this.delayMs = delayMs;
		writer = objectMapper.writerWithDefaultPrettyPrinter();
	}

	@Override
	public void apply() throws Exception {
		delayOrHealNetwork(true);
	}

	/**
	 * true applies the delay and false heals it; delayMs is passed in both cases.
	 */
	private void delayOrHealNetwork(boolean delayOrHeal) throws Exception {
		if (delayOrHeal) {
			log.info("Delaying network interface by {} ms", delayMs);
		}
		else {
			log.info("Healing network interface of delay");
		}
		networkDelayer.delayOrHealNetwork(endpoints, delayMs, delayOrHeal);
	}

	@Override
	public void undo() throws Exception {
		delayOrHealNetwork(false);
	}

	@Override
	public String toString() {
		return "";
	}
}
