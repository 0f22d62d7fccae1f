/*
 * Keeps the list of known tag names, seeded from the connector's available tags when a connector
 * is given; TagComboBoxModel reads it and TagAddAction adds to it.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.report.repository.davclient.WebDavConnector;

import java.util.ArrayList;
import java.util.List;

public class TagStore
{

   private List<String> tags;
   

   public TagStore( WebDavConnector connector )
   {
      tags = new ArrayList<String>();
      
      if( connector != null )
      {
         tags.addAll( connector.getAvailableTags() );
      }
   }
   
   
   public void addTag( String tag )
   {
      // Trims before the duplicate check; matching is case-sensitive, so "Report" and "report" are
      // both kept.
      tag = tag.trim();
      
      if( !tags.contains( tag ) )
      {
         tags.add( tag );
      }
   }
   
   
   public List<String> getTags()
   {
      // Returns a copy, so callers cannot change the stored list.
      List<String> tagsListCopy = new ArrayList<String>();
      tagsListCopy.addAll( tags );
      
      return tagsListCopy;
   }
   

}
