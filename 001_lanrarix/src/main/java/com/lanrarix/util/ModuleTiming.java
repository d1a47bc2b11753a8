package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * utility class for recording timing information from multiple modules,
 * and for displaying these in a tree structure reflecting the module subranging 
 */
public class ModuleTiming
{
  private static final Logger log = LogManager.getLogger(ModuleTiming.class);

  private long start;
  private long end;
  private String name;
  private Map subTimers = new HashMap();
  
  /**
   * This list is used in order to allow for subtimers
   * to be printed in the order they  were added.
   * It is used to order printout.
   */
  private List orderedSubTimerKeyList = new ArrayList();
  
  /**
   * Convenience method to start the specified id on the module timing object,
   * when a module has already been started in it...
   * @param id
   * @param subModuleTiming the subExisting module to start timing from, can be null, which will cause the 
   * method to return null.
   * @return the id module that started timing on, or null if the input subModuleTiming was null
   */
  public static ModuleTiming start(String id, ModuleTiming subModuleTiming) {
    if (subModuleTiming != null) {
      return subModuleTiming.start(id);
    }
    return null;
  }

  /**
   * start timing in a subrange within a moduletiming instance
   * 
   * @param id the id of the subrange
   * @return returns the ModuleTiming object that has started timing, this is not necessarily
   * the same object as the object this method is called on.  Only the object started timing on
   * can have the end() method called successfully to end the timing.  Because of this, it is strongly
   * recommended that the return value is kept and used by the calling method.
   * @throws IllegalArgumentException if the specified subrange already exists
   */
  public synchronized ModuleTiming start(String id)
  {
    ModuleTiming local = null;
    if (name == null) {
      // this timer not started...
      local = this;
    } else {
      // this timer has already started...
      if (name.equals(id)) {
        throw new IllegalArgumentException("Subtimer:" + id + " already exists");
      }
      if (subTimers.containsKey(id))
      {
        throw new IllegalArgumentException("Subtimer:" + id + " already started");
      }
      local = new ModuleTiming();
      subTimers.put(id, local);
      orderedSubTimerKeyList.add(id);
    }
    local.name = id;
    local.start = System.currentTimeMillis();
    return local;
  }


  /**
   * Convenience method to end the specified id on the module timing object,
   * when a module has already been started in it...
   * @param id
   * @param subModuleTiming the subExisting module to end timing from, can be null, which will cause the 
   * method to return null.
   * @return the id module that ended timing on, or null if the input subModuleTiming was null
   */
  public static ModuleTiming end(String id, ModuleTiming subModuleTiming) {
    if (subModuleTiming != null) {
      return subModuleTiming.end(id);
    }
    return null;
  }
  
  /**
   * end timing in a subrange within a moduletiming instance
   * 
   * @param id the id of the subrange
   * @return returns the ModuleTiming object that has ended timing, this is not necessarily
   * the same object as the object this method is called on.  Only the object ended timing on
   * can have the start() method called successfully again.  Because of this, it is strongly
   * recommended that the return value is kept and used by the calling method.
   * @throws IllegalArgumentException if the specified subrange has not been started
   */
  public synchronized ModuleTiming end(String id)
  {
    long stop = System.currentTimeMillis();
    ModuleTiming local = null;
    if (name != null && name.equals(id)) {
      local = this;
    } else {
      local = (ModuleTiming) subTimers.get(id);
    }
    if (local == null)
    {
      throw new IllegalArgumentException("ID:" + id + " does not exist");
    }
    if (local.end != 0)
    {
      throw new IllegalArgumentException("ID:" + id + " already ended");
    }
    local.end = stop;
    return local;
  }

  /**
   * clear the contents of this module timing
   */
  public synchronized void reset()
  {
    start = 0;
    end = 0;
    name = null;
    subTimers = new HashMap();
    orderedSubTimerKeyList = new ArrayList();
  }

  /**
   * Convenience method for printing the timings out of a module
   * 
   * @param mt an instance of module timing, can be null (in which case this will 
   * do nothing.)
   */
  public static void debug(Logger log, ModuleTiming mt) {
    if (mt != null) {
      mt.debug(log);
    }
  }
  
  /**
   * print the timings out for this moduletiming instance
   * 
   * @param log the logger to print the timing info to
   */
  public synchronized void debug(Logger log)
  {
    
    WritableCharArray result = new WritableCharArray(128);
    result.append('\n');
    log.debug(debug(this, "", result, end - start).toString());
  }

  static WritableCharArray debug(ModuleTiming module, String s, WritableCharArray sb, long totalTime)
  {
    synchronized (module) {
      if (module.start == 0)
      {
        sb.append(s).append("module not started");
      } else {
        sb.append(s).append(module.name).append(": start=").append(module.start);
        // if we have subModules, then we want to print them before the end...just to tidy it up.
        int subTimerCount = module.subTimers.size();
        if (subTimerCount == 0)
        {
          sb.append(" end=").append(module.end).append(" duration=").append(module.end - module.start).append('(').
            append(Math.round(((double)(module.end - module.start)*100)/totalTime)).append("%)\n");
        } else {
          sb.append('\n');
          for (Iterator it = module.orderedSubTimerKeyList.iterator(); it.hasNext(); ) {
            ModuleTiming mt = (ModuleTiming) (module.subTimers.get(it.next()));
            debug(mt, s + "  ", sb, totalTime);
          }
          sb.append(s).append(module.name).append(": end=  ").append(module.end).append(" duration=").append(module.end - module.start).
            append('(').append(Math.round(((double)(module.end - module.start)*100)/totalTime)).append("%)\n");
        }
      }
    }
    return sb;
  }

  public static void main(String[] args) throws InterruptedException
  {
    ModuleTiming timing = new ModuleTiming();
    timing.start("main");
    sub(timing, "sub1");
    sub(timing, "sub2");
    timing.end("main");
    
    timing.debug(log);
  }

  static void sub(ModuleTiming parentTimer, String label)
  {
    ModuleTiming kiddieTimer = parentTimer.start(label);
    sub2(kiddieTimer);
    parentTimer.end(label);
  }

  static void sub2(ModuleTiming parentTimer)
  {
    parentTimer.start("subsub");
    
    try
    {
      Thread.sleep((long) (Math.random()*100));
    } catch (InterruptedException e) {
      log.debug("Caught InterruptedException", e);
    }
    
    parentTimer.end("subsub");
    parentTimer.start("subsubb");

    try
    {
      Thread.sleep((long) (Math.random()*100));
    } catch (InterruptedException e) {
      log.debug("Caught InterruptedException", e);
    }
    
    parentTimer.end("subsubb");
  }
}
