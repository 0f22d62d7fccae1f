package com.inet.report;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <p>
 * This class implements the functions of the ReferencedObject interface.
 * </p>
 */
public class ReferenceTracker implements ReferencedObject, Serializable
{
   /**
    * A map from ReferenceHolder to the number of references. <br>
    * The counter says how often a holder has a reference to this referenced object.
    */
   private transient HashMap<ReferenceHolder, Counter> referenceHolderCounts;

   /**
    * The referenced object of this reference tracking.
    */
   private ReferencedObject referencedObject;

   /**
    * This constructor instantiates the HashMap.
    *
    * @param obj referenced object as master of this tracker.
    */
   public ReferenceTracker( ReferencedObject obj )
   {
      // The map is transient. A deserialized tracker therefore starts without holders, through the
      // lazy getter.
      referenceHolderCounts = new HashMap<ReferenceHolder, Counter>();
      referencedObject = obj;
   }

   /**
    * Lazy loading of internal collections.
    */
   private HashMap<ReferenceHolder, Counter> getReferenceHolderCounts()
   {
      if( referenceHolderCounts == null )
      {
         referenceHolderCounts = new HashMap<ReferenceHolder, Counter>();
      }

      return referenceHolderCounts;
   }

   /**
    * The holder have to implement the ReferenceHolder interface.
    * 
    * @param holder The holder of the actual referenced object.
    */
   @Override
   public void addReferenceHolder( ReferenceHolder holder )
   {
      // Counts are kept per holder, like in ReferenceHelper. Each call also adds the inverse link,
      // so both sides count the same number of references.
      Counter count = getReferenceHolderCounts().get( holder );
      if( count == null )
      {
         getReferenceHolderCounts().put( holder, new Counter( 1 ) );
      }
      else
      {
         count.increment();
      }
      // Inverse reference holder
      holder.addReferencedObject( referencedObject );
   }

   @Override
   public int getRealReferenceCount()
   {
      int count = 0;
      ReferenceHolder[] holders = getReferenceHolders();
      for( int i = 0; i < holders.length; i++ )
      {
         // This is the sum of counters over all holders. One holder with 2 and another with 1
         // gives 3, while getReferenceHolderCount gives 2.
         count += getReferenceHolderCounts().get( holders[i] ).getValue();
      }
      return count;
   }

   @Override
   public int getReferenceHolderCount()
   {
      return getReferenceHolderCounts().size();
   }

   @Override
   public ReferenceHolder[] getReferenceHolders()
   {
      HashMap<ReferenceHolder, Counter> map = getReferenceHolderCounts();
      return map.keySet().toArray( new ReferenceHolder[map.size()] );
   }

   @Override
   public void removeReferenceHolder( ReferenceHolder holder )
   {
      Counter count = getReferenceHolderCounts().get( holder );
      if( count != null )
      {
         int value = count.decrement();
         if( value == 0 )
         {
            getReferenceHolderCounts().remove( holder );
         }
      }
      // This is called even when the holder was not counted here, so the holder is always asked to
      // drop one reference to this object.
      holder.removeReferencedObject( referencedObject );
   }

}
