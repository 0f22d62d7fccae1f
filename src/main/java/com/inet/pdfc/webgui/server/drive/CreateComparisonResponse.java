package com.inet.pdfc.webgui.server.drive;

import com.inet.annotations.JsonData;

/**
 * Response of the comparison creation, holding the path of the new comparison.
 */
@JsonData
public class CreateComparisonResponse
{

   /**
    * Holds the context-relative path of the new comparison for the client.
    */
   private String content;

   public CreateComparisonResponse( String content )
   {
      this.content = content;
   }
   
}
