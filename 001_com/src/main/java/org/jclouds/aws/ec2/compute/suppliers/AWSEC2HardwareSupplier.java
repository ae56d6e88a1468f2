/*
 * Supplies EC2 hardware profiles built from the classpath resource ec2-instances.json. The first
 * constructor call parses the JSON under a lock into a static set shared by all instances, and
 * later constructions find that set non-empty and skip parsing. Cluster compute instance types are
 * tied to the AMI set passed to that first loading constructor. get() hands out a copy of the
 * shared set.
 */
package org.jclouds.aws.ec2.compute.suppliers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jclouds.aws.ec2.compute.config.ClusterCompute;
import org.jclouds.compute.domain.Hardware;
import org.jclouds.compute.domain.Volume;
import org.jclouds.compute.domain.internal.VolumeImpl;
import org.jclouds.ec2.compute.domain.EC2HardwareBuilder;
import org.jclouds.ec2.compute.suppliers.EC2HardwareSupplier;
import org.jclouds.ec2.domain.RootDeviceType;
import org.jclouds.ec2.domain.VirtualizationType;

/**
 * Supplies EC2 hardware profiles read from ec2-instances.json.
 */
@Singleton
public class AWSEC2HardwareSupplier extends EC2HardwareSupplier {

   /**
    * Stored, but the loading loop reads the constructor parameter directly.
    */
   private final Set<String> ccAmis;
      
   // hardware profiles loaded once from ec2-instances.json
   private static final Set<Hardware> hardware = new HashSet<>();
      
   // cluster compute instance types, restricted to the cluster compute AMIs
   private static final Set<String> ccInstanceTypes = ImmutableSet.of("cc1.4xlarge",
                                                                      "cg1.4xlarge",
                                                                      "cc2.8xlarge",
                                                                      "hi1.4xlarge",
                                                                      "hs1.8xlarge",
                                                                      "g2.2xlarge");
   
   @Inject
   public AWSEC2HardwareSupplier(@ClusterCompute Set<String> ccAmis, ObjectMapper objectMapper) throws IOException {
      this.ccAmis = ccAmis;

      // The lock is on the shared static set, so concurrent constructors parse the file only once.
      // If a parse throws partway through, the entries added so far remain, and later constructors
      // see a non-empty set and do not reload.
      synchronized(hardware) {
         if (hardware.isEmpty()) {
            InputStream instanceJson = getClass().getResourceAsStream("/ec2-instances.json");
            try {
                // The JSON's top level is an object keyed by instance type id. Each value holds
                // virtualizationType, processors, ram, rootDeviceType, is64Bit and, for
                // instance-store types, volumes.
                Map<String, Map<String, Object>> instanceTypes = objectMapper.readValue(instanceJson, Map.class);
                instanceTypes.forEach((id, instanceType) -> {
                    try {
                        EC2HardwareBuilder builder = new EC2HardwareBuilder().id(id);
                        builder.virtualizationType(VirtualizationType.fromValue((String) instanceType.get("virtualizationType")));
                        List<org.jclouds.compute.domain.Processor> processors = getProcessors(instanceType);
                        builder.processors(processors);
                        // Jackson reads a JSON integer that fits in an int as Integer, so ram must
                        // be an integer in int range. A larger value arrives as Long and fails
                        // this cast.
                        builder.ram((Integer) instanceType.get("ram"));
                        RootDeviceType rootDeviceType = RootDeviceType.fromValue((String) instanceType.get("rootDeviceType"));
                        builder.rootDeviceType(rootDeviceType);
                        // Volumes are read only for instance-store root devices, so EBS-rooted
                        // types get no volumes from the JSON.
                        if (rootDeviceType == RootDeviceType.INSTANCE_STORE) {
                            builder.volumes(getVolumes(instanceType));
                        }
                        builder.is64Bit((Boolean) instanceType.get("is64Bit"));
                        // For example, "cc2.8xlarge" is limited to the cluster compute AMIs, while
                        // ids not in ccInstanceTypes get no image restriction.
                        if (ccInstanceTypes.contains(id)) {
                            builder.supportsImageIds(ccAmis);
                        }
                        hardware.add(builder.build());
                    } catch (IOException e) {
                        // The forEach lambda cannot throw checked exceptions, so they are rethrown
                        // unchecked, which aborts the whole load.
                        throw new RuntimeException(e);
                    }
                });
             } finally {
                // getResourceAsStream returns null when the resource is absent, so close is
                // guarded.
                if (instanceJson != null) {
                   instanceJson.close();
                }
             }
         }
      }
   }
   
   private List<org.jclouds.compute.domain.Processor> getProcessors(Map<String, Object> instanceType) throws IOException {
       // Each processor entry needs "cores" and "speed". Cores go through Number.intValue, so any
       // JSON number works. Speed is cast to Double, so it must be written with a fraction:
       // {"cores": 4, "speed": 2.5} gives Processor(4, 2.5), but a plain 2 arrives as Integer and
       // fails the cast.
       List<Map<String, Object>> processorsAsMap = (List<Map<String, Object>>) instanceType.get("processors");
       List<org.jclouds.compute.domain.Processor> processors = new ArrayList<>();
       for (Map<String, Object> processorAsMap : processorsAsMap) {
          processors.add(new org.jclouds.compute.domain.Processor(((Number) processorAsMap.get("cores")).intValue(), ((Double) processorAsMap.get("speed")).doubleValue()));
       }
       return processors;
   }
   
   private List<org.jclouds.compute.domain.Volume> getVolumes(Map<String, Object> instanceType) throws IOException {
      // Each volume entry needs id, type, size, device, bootDevice and durable. The type must
      // match a Volume.Type constant name exactly for valueOf, such as "LOCAL". The size may be
      // any JSON number and is converted to float.
      List<Map<String, Object>> volumesAsMap = (List<Map<String, Object>>) instanceType.get("volumes");
      List<org.jclouds.compute.domain.Volume> volumes = new ArrayList<>();
      for (Map<String, Object> volumeAsMap : volumesAsMap) {
        volumes.add(new VolumeImpl((String) volumeAsMap.get("id"),
                                   Volume.Type.valueOf(volumeAsMap.get("type").toString()),
                                   Float.valueOf(((Number) volumeAsMap.get("size")).floatValue()),
                                   (String) volumeAsMap.get("device"),
                                   ((Boolean) volumeAsMap.get("bootDevice")).booleanValue(),
                                   ((Boolean) volumeAsMap.get("durable")).booleanValue()));
      }
      return volumes;
   }
   
   @Override
   public Set<? extends Hardware> get() {
      // Returns a new HashSet, so callers cannot add to or remove from the shared static set.
      return new HashSet<>(hardware);
   }
}
