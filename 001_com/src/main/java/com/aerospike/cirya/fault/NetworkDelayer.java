/*
 * Adds or removes a network delay between endpoint pairs by rendering a FreeMarker script for each
 * pair and running it on that pair's source node. All pairs are processed in parallel on the
 * common ForkJoinPool. A pair gets no task when its source node's status is not RUNNING; that
 * status is read from the node metadata itself rather than from ContainerService. The call returns
 * only after every task has finished.
 */
package com.aerospike.cirya.fault;

import com.aerospike.cirya.container.ContainerService;
import com.aerospike.cirya.io.InetAddressUtils;
import com.aerospike.cirya.io.TemplateProcessor;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HostAndPort;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

import javax.inject.Inject;

import org.jclouds.compute.domain.NodeMetadata;

@Singleton
public class NetworkDelayer {

    private static final String DELAY_INTERFACE = "/fault/network-interface-delayer.sh.ftl";

    private final ContainerService containerService;
    private final TemplateProcessor templateProcessor;

    public void delayOrHealNetwork(@Assisted List<Endpoints> endpointsList, @Assisted int delayMs, @Assisted boolean delayOrHeal) {

        ForkJoinPool threadPool = ForkJoinPool.commonPool();

        List<Callable<Void>> tasks = new ArrayList<>();

        endpointsList.stream().forEach(endpoints -> {
            if (endpoints.getSource().getNode().getStatus() == NodeMetadata.Status.RUNNING) {
                tasks.add(() -> {
                    try {
                        Map<String, Object> data = new HashMap<>();

                        data.put("delay", delayOrHeal);

                        data.put("delayTime", "" + delayMs);

                        HostAndPort destHp = endpoints.getDestination().getHp();

                        data.put("ipDestAddr", destHp.getHost());
                        data.put("destPort", "" + destHp.getPort());

                        HostAndPort srcHp = endpoints.getSource().getHp();

                        data.put("ipSrcAddr", srcHp.getHost());
                        data.put("srcPort", "" + srcHp.getPort());

                        BeansWrapper beansWrapper = new BeansWrapper(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
                        TemplateHashModel staticModels = beansWrapper.getStaticModels();
                        staticModels.get(InetAddressUtils.class.getCanonicalName());

                        String script;
                        try {
                            script = templateProcessor.processTemplate(DELAY_INTERFACE, data);
                        } catch (TemplateException | IOException e) {
                            throw new RuntimeException(e);
                        }

                        containerService.runScript(ImmutableSet.of(endpoints.getSource().getNode()), script, true);
                        return null;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        });

        // invokeAll waits for all tasks. The first failed future in list order is rethrown wrapped
        // in a RuntimeException, and later failures are not reported.
        threadPool.invokeAll(tasks).forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Inject
    public NetworkDelayer(ContainerService containerService, TemplateProcessor templateProcessor) {
        this.containerService = containerService;
        this.templateProcessor = templateProcessor;
    }

}
