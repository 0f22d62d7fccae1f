package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <p>
 * This class is a helper class for {@link com.inet.report.ReferenceHolder}
 * implementation within the report package.
 * </p>
 * <p>
 * This class only implements the basic functionality for reference holders and therefore does not implement the setReferences method defined in
 * {@link com.inet.report.ReferenceHolder}.
 * </p>
 */
public class ReferenceHelper implements ReferenceHolder, Serializable
{
   /**
    * This map is transient, so counts are not serialized. After deserialization the lazy getter
    * starts with an empty map. Each counter holds how often the holder references that object.
    */
   private transient HashMap<ReferencedObject, Counter> referencedObjectCounts;

   private ReferenceHolder holder;

   /**
    * Create a reference helper with a associated reference holder.
    *
    * @param holder such as a element.
    */
   public ReferenceHelper( ReferenceHolder holder )
   {
      referencedObjectCounts = new HashMap<ReferencedObject, Counter>();
      this.holder = holder;
   }

   /**
    * Lazy loading of internal collections.
    */
   private HashMap<ReferencedObject, Counter> getReferencedObjectCounts()
   {
      if( referencedObjectCounts == null )
      {
         referencedObjectCounts = new HashMap<ReferencedObject, Counter>();
      }

      return referencedObjectCounts;
   }

   /**
    * Adds a referenced object for this holder.
    *
    * @param ref referenced object to add.
    */
   @Override
   public void addReferencedObject( ReferencedObject ref )
   {
      // Adding the same object again raises its counter instead of adding a key, so
      // getReferencedObjectCount counts distinct objects.
      Counter count = getReferencedObjectCounts().get( ref );
      if( count == null )
      {
         getReferencedObjectCounts().put( ref, new Counter( 1 ) );
      }
      else
      {
         count.increment();
      }
   }

   /**
    * Gets the real number of all references from this holder summarized.
    *
    * @return the real number of all references from this holder summarized.
    */
   @Override
   public int getRealReferencedObjectCount()
   {
      // This is the sum of all counters. Object A added twice and B once gives 3, while
      // getReferencedObjectCount gives 2. Keys come from the map itself, so every one has a
      // counter.
      int count = 0;
      ReferencedObject[] objects = getReferencedObjects();
      Counter counter;
      for( int i = 0; i < objects.length; i++ )
      {
         counter = getReferencedObjectCounts().get( objects[i] );
         count += counter.getValue();
      }
      return count;
   }

   /**
    * Gets the count of all referenced object from this holder.
    *
    * @return count of all referenced object from this holder.
    */
   @Override
   public int getReferencedObjectCount()
   {
      return getReferencedObjectCounts().size();
   }

   /**
    * Gets an array of all referenced object from this holder.
    *
    * @return array of all referenced object
    */
   @Override
   public ReferencedObject[] getReferencedObjects()
   {
      return getReferencedObjectCounts().keySet().toArray( new ReferencedObject[0] );
   }

   /**
    * Removes a referenced object from this holder.
    *
    * @param ref referenced object to remove from this holder.
    */
   @Override
   public void removeReferencedObject( ReferencedObject ref )
   {
      // Unknown objects are ignored. The key is dropped only when its counter reaches zero, so one
      // call removes one reference.
      Counter count = getReferencedObjectCounts().get( ref );
      if( count != null )
      {
         if( count.decrement() == 0 )
         {
            getReferencedObjectCounts().remove( ref );
         }
      }
   }

   @Override
   public void setReferences()
   {

   }

   @Override
   public void resetReferences()
   {
      ReferencedObject[] array = getReferencedObjects();
      for( int i = 0; i < array.length; i++ )
      {
         // Each removeReferenceHolder call has to reach removeReferencedObject on this helper, as
         // ReferenceTracker does, so the count falls by one per pass. The loop ends once the key
         // is gone.
         while( getReferencedObjectCounts().get( array[i] ) != null )
         {
            // Remove references for all real referenced objects
            array[i].removeReferenceHolder( holder );
         }
      }
   }
}
