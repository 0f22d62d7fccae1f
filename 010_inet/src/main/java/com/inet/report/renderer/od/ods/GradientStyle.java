/*
 * Base for gradient styles that takes its name from the index given to initIndex; index 3 yields
 * the name Gradient_3 and the display name "Gradient 3".
 */
package com.inet.report.renderer.od.ods;

abstract class GradientStyle extends DefaultElement {
   private String displayName;

   GradientStyle( OdsXmlWriter writer ) {
      super( writer );
   }

   @Override
   void initIndex( int currentIndex ) {
      setName( "Gradient_" + currentIndex );
      this.setDisplayName( "Gradient " + currentIndex );
   }

   String getDisplayName() {
      return displayName;
   }

   void setDisplayName( String displayName ) {
      this.displayName = displayName;
   }
}
