package com.inet.report;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Set;

/**
 * Text Attribute Reader.
 */
public class TextAttributeReader
{
  /**
   * underline
   */
  boolean underline = false;

  /**
   * flags that are not set by this reader
   */
  boolean strikethrough = false, wordRow = false;

  /**
   * superscript / subscript
   */
  boolean subscript = false, superscript = false;

  /**
   * Font family
   */
  String family = null;

  /**
   * font size given as integer
   */
  int intSize = -1;

  /**
   * font size given as float
   */
  float floatSize = -1;

  /**
   * not set by this reader
   */
  int unusedSize = -1;

  /**
   * color of the text background
   */
  Paint background = null;

  /**
   * current font
   */
  Font font = null;

  /**
   * Creates a new instance of this class and reads the supported attributes of the current character.
   *
   * @param iterator the iterator that shall read the attributes.
   */
  TextAttributeReader( AttributedCharacterIterator iterator )
  {
    // Only the attributes of the iterator's current character are read.
    Map attributes = iterator.getAttributes();
    for( TextAttribute attr : (Set<TextAttribute>)attributes.keySet() )
    {
      Object attrVal = attributes.get( attr );
      if( attr.equals( TextAttribute.BACKGROUND ) )
      {
        if( attrVal instanceof Paint )
        {
          background = (Paint)attrVal;
        }
      }
      else if( attr.equals( TextAttribute.FAMILY ) )
      {
        if( attrVal instanceof String )
        {
          family = (String)attrVal;
        }
      }
      else if( attr.equals( TextAttribute.FONT ) )
      {
        if( attrVal instanceof Font )
        {
          font = (Font)attrVal;
        }
      }
      else if( attr.equals( TextAttribute.UNDERLINE ) )
      {
        // Only UNDERLINE_ON sets the flag; any other underline value leaves it false.
        if( attrVal == TextAttribute.UNDERLINE_ON )
        {
          underline = true;
        }
      }
      else if( attr.equals( TextAttribute.SUPERSCRIPT ) )
      {
        if( attrVal == TextAttribute.SUPERSCRIPT_SUB )
        {
          subscript = true;
        }
        else if( attrVal == TextAttribute.SUPERSCRIPT_SUPER )
        {
          superscript = true;
        }
      }
      else if( attr.equals( TextAttribute.SIZE ) )
      {
        // Integer and Float sizes go to separate fields; -1 means the size was not given in that
        // form.
        if( attrVal instanceof Integer )
        {
          intSize = ((Integer)attrVal).intValue();
        }
        else if( attrVal instanceof Float )
        {
          floatSize = ((Float)attrVal).floatValue();
        }
        else
        {
          // unsupported font size
          return;
        }
      }
      else
      {
        // Every other attribute is logged and ignored; the strikethrough, wordRow and unusedSize
        // fields are never set.
        BaseUtils.warning( " Property " + attr + " is not set: only FONT/SIZE/UNDERLINE/SUPERSCRIPT supported" );
      }
    }
  }
}
