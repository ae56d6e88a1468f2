/*
 * Keeps the faults injected into a cluster in two lists: pending, added but not yet applied, and
 * applied, in the order they took effect. applyPending applies every pending fault and moves the
 * batch to applied. undoApplied reverts applied faults newest first and moves them back to pending
 * so they can be applied again. The query methods replay the applied list, looking inside
 * ComposedFault children too, to infer whether asd runs on a container or whether a link is
 * reachable. Every public method is synchronized on the tracker, so the lists never change during
 * a replay.
 */
package com.aerospike.cirya.fault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jclouds.compute.domain.NodeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaultTracker {

  private final static Logger log = LoggerFactory.getLogger(FaultTracker.class);
  /**
   * Order matters here: undo walks it backwards, and in isAsdRunningOnContainer a later stop or
   * restart overrides an earlier one.
   */
  private final List<ClusterFault> applied;
  private final List<ClusterFault> pending = new ArrayList<>();

  public FaultTracker() {
    applied = new ArrayList<>();
  }

  public synchronized void addFault(ClusterFault fault) {
    pending.add(fault);
  }

  synchronized public void applyPending() {
    applyPending(null);
  }

  /**
   * If apply or the observer throws, the loop stops and the lines below never run, so the whole
   * batch stays in pending, including faults already applied.
   */
  synchronized public void applyPending(FaultObserver observer) {
    pending.stream().forEach(fault -> {
      try {
        fault.apply();
        if (observer != null) {
          observer.observe(fault);
        }
        log.info("Applied fault: {}", fault);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The batch moves only after every fault in it succeeded.
    applied.addAll(pending);
    pending.clear();
  }

  /**
   * Only these three types expose containers; any other fault gives an empty set and so matches no
   * container.
   */
  private Set<? extends NodeMetadata> getAffectedContainers(ClusterFault childFault) {
    return childFault instanceof AsdStopFault ? ((AsdStopFault) childFault).getContainers()
        : childFault instanceof PauseContainersFault ? ((PauseContainersFault) childFault).getContainers()
            : childFault instanceof AsdRestartFault ? ((AsdRestartFault) childFault).getContainers()
                : Collections.emptySet();
  }

  /**
   * A pause anywhere returns false at once; otherwise the last matching stop or restart decides.
   * Example: applied [AsdStopFault{c1}, AsdRestartFault{c1}] sets false, then true, and gives
   * true. Children of a composed fault are visited in the iteration order of the set that
   * getEquivalentFaults returns.
   */
  synchronized public boolean isAsdRunningOnContainer(NodeMetadata container) {
    boolean isRunning = true;
    for (ClusterFault fault : applied) {

      if (fault instanceof ComposedFault) {
        Set<ClusterFault> childFaults = ((ComposedFault) fault).getEquivalentFaults();
        for (ClusterFault childFault : childFaults) {
          if (isFaultPausingNode(childFault, container)) {
            return false;
          }
          if (isFaultStoppingAsd(childFault, container)) {
            isRunning = false;
          }
          else if (isFaultStartingAsd(childFault, container)) {
            isRunning = true;
          }
        }
      }
      else {
        if (isFaultPausingNode(fault, container)) {
          return false;
        }
        if (isFaultStoppingAsd(fault, container)) {
          isRunning = false;
        }
        else if (isFaultStartingAsd(fault, container)) {
          isRunning = true;
        }
      }
    }
    return isRunning;
  }

  /**
   * Containers are matched by id, not by object identity.
   */
  private boolean isFaultStoppingAsd(ClusterFault fault, NodeMetadata container) {
    // A pause counts as a stop too, but callers check pausing first.
    if (fault instanceof AsdStopFault || fault instanceof PauseContainersFault) {
      Set<? extends NodeMetadata> stoppedContainers = getAffectedContainers(fault);
      if (stoppedContainers.stream().filter(otherContainer -> otherContainer.getId().equals(container.getId())).count() > 0) {
        return true;
      }
    }
    return false;
  }

  private boolean isFaultPausingNode(ClusterFault fault, NodeMetadata container) {
    if (fault instanceof PauseContainersFault) {
      Set<? extends NodeMetadata> pausedNodes = getAffectedContainers(fault);
      if (pausedNodes.stream().filter(otherNode -> otherNode.getId().equals(container.getId())).count() > 0) {
        return true;
      }
    }
    return false;
  }

  private boolean isFaultStartingAsd(ClusterFault fault, NodeMetadata container) {
    if (fault instanceof AsdRestartFault) {
      Set<? extends NodeMetadata> startedContainers = getAffectedContainers(fault);
      if (startedContainers.stream().filter(otherContainer -> otherContainer.getId().equals(container.getId())).count() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * A BreakLinkFault matches in either direction. A BreakTcpLinkFault matches only from src to
   * dest on the exact port: breaking (a, b, 3000) makes (a, b, 3000) unreachable, while (b, a,
   * 3000) and (a, b, 3001) stay reachable.
   */
  private boolean isTcpLinkBrokenByFault(NodeMetadata src, NodeMetadata dest, int port, ClusterFault fault) {
    if (fault instanceof BreakLinkFault &&
        ((((BreakLinkFault) fault).getSrcContainer().getId().equals(src.getId()) &&
            ((BreakLinkFault) fault).getDestContainer().getId().equals(dest.getId())) ||
            (((BreakLinkFault) fault).getSrcContainer().getId().equals(dest.getId()) &&
                ((BreakLinkFault) fault).getDestContainer().getId().equals(src.getId()))
        )) {
      return true;
    }
    if (fault instanceof BreakTcpLinkFault) {
      if (((BreakTcpLinkFault) fault).getSrcContainer().getId().equals(src.getId()) &&
          ((BreakTcpLinkFault) fault).getDestContainer().getId().equals(dest.getId()) &&
          ((BreakTcpLinkFault) fault).getDestPort() == port) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both the composed fault itself and each of its children are tested. No fault restores
   * reachability, so one match anywhere in applied makes the result false.
   */
  synchronized public boolean isTcpReachable(NodeMetadata src, NodeMetadata dest, int port) {
    MutableBoolean isReachable = new MutableBoolean(true);
    applied.stream().forEach(fault -> {
      if (isTcpLinkBrokenByFault(src, dest, port, fault)) {
        isReachable.setValue(false);
      }
      if (fault instanceof ComposedFault) {
        ((ComposedFault) fault).getEquivalentFaults().stream().forEach(childFault -> {
          if (isTcpLinkBrokenByFault(src, dest, port, childFault)) {
            isReachable.setValue(false);
          }
        });
      }
    });
    return isReachable.booleanValue();
  }

  private boolean isUdpLinkBrokenByFault(NodeMetadata src, NodeMetadata dest, int port, ClusterFault fault) {
    // Only a BreakLinkFault from src to dest counts here; unlike the TCP check, the reverse
    // direction does not match.
    if (fault instanceof BreakLinkFault &&
        ((BreakLinkFault) fault).getSrcContainer().getId().equals(src.getId()) &&
        ((BreakLinkFault) fault).getDestContainer().getId().equals(dest.getId())) {
      return true;
    }
    return false;
  }

  synchronized public boolean isUdpReachable(NodeMetadata src, NodeMetadata dest, int port) {
    MutableBoolean isReachable = new MutableBoolean(true);
    applied.stream().forEach(fault -> {
      if (isUdpLinkBrokenByFault(src, dest, port, fault)) {
        isReachable.setValue(false);
      }
      if (fault instanceof ComposedFault) {
        ((ComposedFault) fault).getEquivalentFaults().stream().forEach(childFault -> {
          if (isUdpLinkBrokenByFault(src, dest, port, childFault)) {
            isReachable.setValue(false);
          }
        });
      }
    });
    return isReachable.booleanValue();
  }

  /**
   * Both lists are dropped without undoing anything, so faults already applied stay in effect on
   * the cluster.
   */
  synchronized public void reset() {
    pending.clear();
    applied.clear();
  }

  synchronized public void undoApplied() {
    undoApplied(null);
  }

  /**
   * The list is copied into a LinkedList to walk it backwards: applied [A, B] undoes B, then A. An
   * exception stops the walk before the lists are touched.
   */
  synchronized public void undoApplied(FaultObserver observer) {
    // Undo in reverse order of application
    applied.stream()
        .collect(Collectors.toCollection(LinkedList::new))
        .descendingIterator()
        .forEachRemaining(fault -> {
          try {
            log.info("Undid fault: {}", fault);
            fault.undo();
            if (observer != null) {
              observer.observe(fault);
            }
          }
          catch (Exception e) {
            throw new RuntimeException(e);
          }

        });
    // Undone faults go after any faults added since the last apply, so the next applyPending runs
    // those newer faults first.
    pending.addAll(applied);
    applied.clear();
  }

  /**
   * Called after each fault is successfully applied or undone, before the tracker moves to the
   * next one.
   */
  @FunctionalInterface
  public interface FaultObserver {
    void observe(ClusterFault fault);
  }
}
