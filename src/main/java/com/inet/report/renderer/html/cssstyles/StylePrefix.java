package com.inet.report.renderer.html.cssstyles;

/**
 * A collection of CSS style class prefixes which are used inside a HTML report.
 *
 */
public enum StylePrefix
{

   /**
    * Prefix color line boxes.
    */
   ADORNMENT_STYLE_PREFIX( "as" ),
   /**
    * Prefix of cell adornments.
    */
   CELL_ADORNMENT_STYLE_PREFIX( "cas" ),

   /**
    * Prefix position styles.
    */
   POSITION_STYLE_PREFIX_NEW( "po" ),

   /**
    * Prefix for box sizes.
    */
   ELEM_SIZE_STYLE_PREFIX( "sz" ),
   /**
    * Prefix paragraph styles.
    */
   PARAGRAPH_STYLE_PREFIX( "pp" ),
   /**
    * Prefix font context styles.
    */
   FONT_CONTEXT_STYLE_PREFIX( "fc" ),

   /**
    * Prefix for main character sections.
    */
   MAIN_SECTION_STYLE_PREFIX( "sec" ),

   /**
    * Prefix for heights of lines.
    */
   HEIGHT_STYLE_PREFIX( "hs" ),

   /**
    * Prefix for glyph property styles.
    */
   GLYPH_PROP_PREFIX( "bl" ),

   /**
    * Every prefix must differ and no prefix may be another prefix followed by digits, or two
    * caches could produce the same class name.
    */
   ;

   private final String prefix;

   private StylePrefix( String prefix )
   {
      this.prefix = prefix;
   }

   /**
    * Converts the prefix into a style by adding a number to the prefix string.
    *
    * @param num the number appended to the prefix
    * @return the name of the style or tag
    */
   public String withIndex( int num )
   {
      // The name is the prefix followed by the decimal number, e.g. "as" with 12 gives "as12".
      return prefix + num;
   }

}
