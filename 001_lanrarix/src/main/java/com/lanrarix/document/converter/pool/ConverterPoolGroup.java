package com.lanrarix.document.converter.pool;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages the pooling logic for a single pool group.
 * Methods that directly deal with the instance collections ARE synchronized on this object.
 */

class ConverterPoolGroup {

    private static final Logger log = LogManager.getLogger(ConverterPoolGroup.class);

    /**
     * Both waits are in milliseconds. The warning period is also the length of each wait slice in
     * getConverterFromPool, and a value of 0 makes each slice last until notified.
     */
    private static final long WAIT_FOR_CONVERTER_MAX = DMProperties.getInt("lanrarix.converter.pool.wait.max"); // milliseconds
    private static final long WAIT_FOR_CONVERTER_WARN = DMProperties.getInt("lanrarix.converter.pool.wait.warning"); // milliseconds
    private static final boolean NETWORK_DIAGNOSTICS_LOGGING = DMProperties.getBoolean("lanrarix.converter.pool.networkDiag.logging.enabled",false);

    /**
     * Captured once when the class loads and shared by every group, so each group reports uptime
     * since the pool classes loaded.
     */
    private static final long INIT_TIME_MILLIS = System.currentTimeMillis();
    
    /**
     * An instance sits in at most one of these lists. While repairBrokenInstances works on them,
     * broken instances are held outside all three.
     */
    private final ArrayList availInstances;
    private final ArrayList brokenInstances;
    private final ArrayList borrowedInstances;
    private final String groupName;
    private final String groupDescription;
 
    public ConverterPoolGroup(String groupName, String groupDescription) {
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.availInstances = new ArrayList();
        this.brokenInstances = new ArrayList();
        this.borrowedInstances = new ArrayList();
    }
        
    /**
     * The instance's current state decides whether it starts out usable or waits for repair.
     */
    public synchronized void addInstance(ConverterInstance instance) {
        if (instance.isAvailable()) {
            availInstances.add(instance);
        } else {
            brokenInstances.add(instance);
        }
    }

    public String getGroupName() {
        return groupName;
    }
    
    public String getGroupDescription() {
        return groupDescription;
    }
    
    public boolean hasOnlineConverters() {
        if (getOnlineConverterCount() > 0) return true;
        return false;
    }
    
    /**
     * Gives the number of converters in this converter group that are online (whether available or borrowed).
     * @return the number of online converters in this group
     */
    public synchronized int getOnlineConverterCount() {
        // Broken instances are not counted. Instances held by a repair in progress are not counted
        // either.
        return availInstances.size() + borrowedInstances.size();
    }
    
    public synchronized ConverterPoolGroupStatus getGroupStatus() {
        // Offline means broken. Uptime is truncated to whole seconds, so 125999 ms reports 125.
        return new ConverterPoolGroupStatus(availInstances.size() + borrowedInstances.size(), 
                                            brokenInstances.size(),
                                            borrowedInstances.size(),
                                            (System.currentTimeMillis() - INIT_TIME_MILLIS)/1000);
    }
    
    /**
     * Returns a Converter from the Pool.  The next available Converter is moved into the
     * borrowed list and returned.
     *
     * BLOCKS until a converter is available in this converter group, or throws if no
     * converters are defined or the maximum wait time is exceeded.
     *
     * @return next Available Converter, or null if the wait was interrupted
     */
    public synchronized DocumentFormatConverter getConverterFromPool() throws ConverterPoolException {
        DocumentFormatConverter conv = null;
        try {
            long startTime = System.currentTimeMillis();
            boolean warnedAboutWait = false;
            boolean warnedAboutNoInstances = false;
            // Re-checked after every wake-up because wait can return on timeout, on notify or
            // spuriously. Another thread may also have taken the converter that triggered the
            // notify.
            while (availInstances.size() == 0) {
                // Throws only when all three lists are empty. If the only instances are broken,
                // this warns once and keeps waiting for a repair. If some are borrowed, it just
                // waits.
                if (!warnedAboutNoInstances && borrowedInstances.size() == 0) {
                    if (brokenInstances.size() == 0) {
                        throw new ConverterPoolException("Converter Pool group named:"+groupName+" has no converters defined.");
                    } else {
                        log.warn("No functioning converters present for group:"+groupName+".  Awaiting one to come online.");
                        warnedAboutNoInstances = true;
                    }
                }
 
                // sleep for a bit until an instance is made available
                wait(WAIT_FOR_CONVERTER_WARN);

                // check yet again that an instance is available
                if (availInstances.size() == 0) {

                    // if we've waited to long for an instance then throw an exception
                    long now = System.currentTimeMillis();
                    long duration = now - startTime;
                    // The limit is only tested after a full wait slice, so the real give-up time
                    // can exceed it by up to one slice. With max 60000 and warning 20000, the
                    // checks run at about 20, 40, 60 and 80 s, and the throw comes at about 80 s.
                    if (duration > WAIT_FOR_CONVERTER_MAX) {
                        String msg = "Took too long to get converter.  Max wait is (ms):" + WAIT_FOR_CONVERTER_MAX;
                        throw new ConverterPoolException(msg);
                    }

                    // log a warning if we've been waiting a long time (and we haven't already warned)
                    if (!warnedAboutWait && duration > WAIT_FOR_CONVERTER_WARN) {
                        log.warn("Waiting longer than configured warning period ("+WAIT_FOR_CONVERTER_WARN+" ms) "+
                                 "to get a converter from group: "+groupName+".  You might consider adding more "+
                                 "converters to the pool.");
                        warnedAboutWait = true;
                    }
                }                    
            }

            // take the next available instance, placing it into the list of
            // borrowed instances and returning it to the caller
            conv = (DocumentFormatConverter)availInstances.remove(0);        
            // Converters are taken from the head of the available list and returned to its tail,
            // so they are used in rotation.
            borrowedInstances.add(conv);

            // A failing getDescription must not lose the borrowed converter, so the timing is
            // logged without it instead.
            if (NETWORK_DIAGNOSTICS_LOGGING && log.isInfoEnabled()) {
                try {
                    log.info("time waited to get converter ["+conv.getDescription()+"] from pool:"+(System.currentTimeMillis() - startTime)+" ms");
                } catch( RuntimeException e ) {
                    log.warn("Unable to get description from converter:",e);
                    log.info("time waited to get converter [] from pool:"+(System.currentTimeMillis() - startTime)+" ms");
                }
            }
        } catch (InterruptedException e) {
            // interrupted while waiting; null is returned
        }
        // Null when interrupted. Callers must handle a null converter.
        return conv;
    }

    /**
     * Return a borrowed converter back to this ConverterGroup, either as available for use
     * or in a 'broken' state.
     * 
     * @param converter the converter to return to this group
     * @param broken true if the converter should be treated as broken
     */
    public synchronized void returnConverterToPool(DocumentFormatConverter converter, boolean broken) {
        // Only converters currently borrowed are re-filed. Unknown, null or already returned
        // converters are ignored, so a double return cannot duplicate an instance.
        boolean removed = borrowedInstances.remove(converter);
        if (removed) {
            if (broken) {
                brokenInstances.add(converter);
            } else {
                availInstances.add(converter);
            }
        }
        // Returning a broken converter frees nothing for waiters, so only a healthy return wakes
        // one.
        if(!broken) {
            notify();
        }
    }

    /**
     * Shutdown all instances in this group.
     */
    public synchronized void shutdown() {
    	// Every converter is shut down whatever its state, and each list is emptied.
    	shutdownInstances(availInstances);
    	shutdownInstances(borrowedInstances);
    	shutdownInstances(brokenInstances);
    }

    /** 
     * Attempt to repair the broken instances in this pool
     */
    void repairBrokenInstances() {
        // try to repair the broken converters and pull
        // those that repair out of the brokenInstances collection
        List instancesToRepair = null;
        // Broken instances are moved out under the lock and repaired outside it. Borrowing and
        // returning are therefore not blocked while repair runs.
        synchronized(this) { 
            if (brokenInstances.size() > 0) {
                instancesToRepair = new ArrayList(brokenInstances.size());
                for (Iterator it=brokenInstances.iterator();it.hasNext();) {
                    instancesToRepair.add(it.next());
                    it.remove();
                }
            }
        }
        
        // can now work on this objects
        List repairedInstances = null;
        if (instancesToRepair != null) {
            for (Iterator it=instancesToRepair.iterator();it.hasNext();) {
                DocumentFormatConverter broken = (DocumentFormatConverter) it.next();
                try {
                    // A repair that throws or returns false leaves the instance in
                    // instancesToRepair, which puts it back into the broken list below.
                    if (broken.repair()) {
                        // if repaired, then remove from instancesToRepair collection
                        // add to the repairedInstance collection
                        if (repairedInstances == null) {
                            repairedInstances = new ArrayList();
                        }
                        repairedInstances.add(broken);
                        it.remove();
                    }                
                } catch (RuntimeException e) {
                    log.warn("Error repairing converter", e);
                }
            }            
        }
        
        // notify that the repaired instances have been re-added to the converter pool; first add them to the collection
        if (repairedInstances != null) {
            // One waiter is woken. Others re-check when their current wait slice ends.
            synchronized(this) { 
                availInstances.addAll(repairedInstances);                
                notify();
            }
        }

        // Whatever could not be repaired goes back to broken for the next attempt.
        if (instancesToRepair != null && instancesToRepair.size() > 0) {
            // add the broken instances to the collection
            synchronized(this) { 
                brokenInstances.addAll(instancesToRepair);                
            }
        }
        
    }

    /**
     * Verify that each converter in this group is awake and ready to work with.
     * This process simply goes through all the online converters and gets
     * them to poke themselves.  Converters that fail are returned to the pool
     * as broken.
     */
    public void kickTheTyres() {
        // Snapshot of how many converters to check. Each one is borrowed through the normal pool
        // path, so this can block while converters are in use.
        int onlineCount;
        synchronized(this) {
            onlineCount = getOnlineConverterCount();
        }
        
        // Identity hash codes of converters already checked in this pass.
        Set instancesKicked = new HashSet();
        
        for (int i=0;i<onlineCount;i++) {
            DocumentFormatConverter conv = null;
            // Starts as true so that any failure, including failing to borrow, returns the
            // converter as broken. A null conv is ignored by returnConverterToPool.
            boolean broken = true;
            try {
                conv = getConverterFromPool();

                Integer hashId = new Integer(System.identityHashCode(conv));
                if (instancesKicked.contains(hashId)) {
                    // Already checked in this pass, so it goes back as healthy.
                    broken = false;
                    return;
                } else {
                    instancesKicked.add(hashId);
                }
            
                conv.kickTheTyres();
                broken = false;
            } catch (ConverterPoolException e) {
                // Borrow failures and wake-up failures are logged rather than thrown, so the check
                // moves on to the next converter.
                log.info("Error detected waking converter", e);
            } catch (ConversionException e) {
                log.info("Error detected waking converter", e);
            } catch (RuntimeException e) {
                log.info("Error detected waking converter", e);
            } finally {
                returnConverterToPool(conv, broken);
            }            
            
        }
    }

    /**
     * Each converter is shut down separately, so one that throws does not stop the rest.
     */
    private void shutdownInstances(List instances) {
    	if (instances != null) {
    		for(Iterator it = instances.iterator(); it.hasNext(); ) {
    			DocumentFormatConverter converter = (DocumentFormatConverter) it.next();
    			if (converter != null) {
    				try {
    					converter.shutdown();
    				} catch (RuntimeException e) {
                        log.warn("Error Shutting down a converter", e);
    				}
    			}
    		}
    		instances.clear();
    	}
    }
}
