package com.inet.report.cache;

import com.inet.report.ReportException;

/**
 * <h1>Represents a cache request.</h1>
 */
final class CacheRequest
{
   ReportCacheKey key;
   int index;
   CacheRequest next;
   
   private int kind;
   private int requestId;
   private int groupOffset;
   private int groupLimit;
   private ClusterConnection owner;
   private boolean done;// deliver was called.
      

   /**
    * Create new page request.
    * @param key the key for request page
    * @param index the page index
    * @param owner message handler;
    * @param kind 1 = request page, 2 = request group, 3 = request total size, 4 = request page count
    * @param id message handler id
    * @param breakDistance first value for the group tree request
    * @param pageSize second value for the group tree request
    */
   CacheRequest( ReportCacheKey key, int index, ClusterConnection owner, int kind, int id, int breakDistance, int pageSize)
   {
      this.key = key;
      this.index = index;
      this.kind = kind;
      this.requestId = id;
      this.groupOffset = breakDistance;
      this.groupLimit = pageSize;
      this.owner = owner;
   }

   /**
    * Creates a dummy request that is only notified.
    * @param key
    * @param index
    */
   CacheRequest( ReportCacheKey key, int index)
   {
      this.key = key;
      this.index = index;
      this.kind = 5; // Dummy Request
   }

   final void deliver()
   {
      this.done = true;
      try 
      {
         if (kind < 5) System.out.println("answer available: " + requestId );
         switch (kind)
         {
            case 1: owner.request(Cache.primaryCache.fetchPage(key, this.index), 8, -1, -1, requestId); break;
            // send 2 type signal to client
            case 2: owner.request(Cache.primaryCache.getGroupTreeAndWait(key, this.groupOffset, this.groupLimit), 8, -1, -1, requestId); break;
            case 3: owner.request(null, 9, Cache.primaryCache.getTotalPageSizeAndWait(key), -1, requestId); break;
            case 4: owner.request(null, 9, Cache.primaryCache.getPageCountAndWait(key), -1, requestId); break;
            case 5: synchronized(this) { this.notifyAll(); } break;
         }
      } 
      catch (ReportException e)
      {
         try
         {
            owner.request(e, 10, -1, -1, requestId);
         }
         catch (Throwable t)
         // if exception on send exception
         {
         }
      }
      if (this.next != null)
      {
         this.next.deliver();
      }
   }

   final boolean matches( ReportCacheKey key,int index )
   {
      if (this.index == index && this.key.equals(key))
      {
         return true;
      }
      return false;
   }

   public final boolean equals( Object obj )
   {
      if (obj instanceof CacheRequest)
      {
         return this.matches(((CacheRequest)obj).key, ((CacheRequest)obj).index);
      }
      else
      {
         return false;   
      }
   }

   public final int hashCode()
   {
      return this.keyHash(this.key);
   }

   static int keyHash(ReportCacheKey key)
   {
     return key.hashCode();   
   }

   final boolean isDone()
   {
      return this.done;
   }
}
