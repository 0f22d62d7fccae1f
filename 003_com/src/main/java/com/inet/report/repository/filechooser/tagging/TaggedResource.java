/*
 * Keeps a resource's tags only in memory: saveTags stores the given list and reports success, and
 * getTags returns that list, or null before any save.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;

import java.util.List;

import org.apache.webdav.lib.WebdavResource;

public class TaggedResource extends DavResource
{
    
   private List<String> tags;

   
   public TaggedResource( WebdavResource resource, DavFolder parent )
   {
      super( resource, parent );
   }
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public List<String> getTags()
   {
      
      return this.tags;
   }
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean saveTags( List<String> tags )
   {
      // Keeps the caller's list itself, not a copy.
      this.tags = tags;

      return true;
   }


}
