package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.DataManipulator;
import com.lanrarix.util.pipeline.DataManipulatorFactory;

/**
 * A Manipulator factory that always returns the same DataManipulator instance, given at
 * construction.
 */
public class BasicSingletonDataManipulatorFactory implements DataManipulatorFactory
{
   private DataManipulator manipulator;

   /**
    * Constructs the factory with the manipulator to return
    * 
    * @param manipulator
    *            the manipulator
    */
   public BasicSingletonDataManipulatorFactory(DataManipulator manipulator)
   {
      this.manipulator = manipulator;
   }

   public DataManipulator getDataManipulator()
   {
      // Every call returns this same instance, so all tasks share its state, including the output
      // channel last set on it.
      return this.manipulator;
   }

}
