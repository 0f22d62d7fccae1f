package com.inet.report.renderer;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.GeneralProperties;
import com.inet.report.PropertiesUtils;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesUtils;

import javax.annotation.Nonnull;

/**
 * Each evaluator passes the property's formula, its static value and the element's field to the
 * shared evaluation; the casts require the given properties object to be an Element.
 */
public class GeneralPropertiesUtils extends PropertiesUtils
{

  public static boolean evalSuppress( GeneralProperties prop )
  {
    return evalBooleanProperty( prop.getSuppressFormula(), prop.isSuppress(), ((Element)prop).getField() );
  }

  public static int evalHorAlign( GeneralProperties prop )
  {
    return evalIntegerProperty( prop.getHorAlignFormula(), prop.getHorAlign(), ((Element)prop).getField() );
  }

  public static boolean evalCanGrow( GeneralProperties prop )
  {
    // A rotated text never grows, whatever the can-grow value or formula says.
    if( prop instanceof TextProperties && TextPropertiesUtils.evalTextRotation( (TextProperties)prop ) != 0 )
    {
      // The canGrowFormula is ignored if the IStyle.STYLE_TEXTROTATION is != 0 
      return false;
    }
    return evalBooleanProperty( prop.getCanGrowFormula(), prop.isCanGrow(), ((Element)prop).getField() );
  }

  public static String evalToolTip( GeneralProperties prop )
  {
    String result = evalStringProperty( prop.getToolTipsTextFormula(), prop.getToolTipsText(), ((Element)prop).getField() );
    // Blank results become null so callers need only one check for "no tooltip".
    if( result != null && result.trim().length() == 0 )
    {
      // a tooltip with spaces only is no tooltip
      result = null;
    }
    return result;
  }

  public static boolean evalSuppressIfDuplicated( GeneralProperties prop )
  {
    return evalBooleanProperty( prop.getSuppressIfDuplicatedFormula(), prop.isSuppressIfDuplicated(), ((Element)prop).getField() );
  }

  public static String evalHyperlinkURL( Element prop )
  {
    String url = evalStringProperty( prop.getHyperlinkUrlFormula(), prop.getHyperlinkUrl(), prop.getField() );

    // Null and empty URLs both mean "no hyperlink" and are returned as null.
    if( url == null || url.isEmpty() )
    {
      return null;
    }
    return replaceURL( url );
}

  /**
   * Check a "file:" URL and convert the '\' delimiters of the path to '/'. URL always use '/' as delimiter
   * <pre>
   * // URL,  result: 
   *   file:///c:/location    no replacement needed 
   *   file:/c:/location      no replacement needed  
   *   file://c:/location     not replaced
   *   file:c:/location       returned unchanged
   * </pre>
   * 
   * @param url 
   *            url to check
   * @return 
   *            the converted URL, or the same url if it is no file URL or cannot be resolved
   */
  private static String replaceURL( @Nonnull String url )
  {
    if( !url.startsWith( "file:" ) )
    {
      return url;
    }
    int count = 0;
    char last = '\0';
    // Scanning starts right after the five characters of "file:"; leading spaces are skipped
    // first.
    int pos = 5;
    int length = url.length();
    for( ; pos < length; pos++ )
    {
      last = url.charAt( pos );
      if( last != ' ' )
      {
        break;
      }
    }
    // Only spaces after "file:" means no path; the URL is returned unchanged.
    if( pos >= length )
    {
      BaseUtils.info( "URL for the file is not defined" );
      return url;
    }
    // count the '/' after "file:"
    for( ; pos < length; pos++ )
    {
      last = url.charAt( pos );
      if( last != '/' )
      {
        break;
      }
      count++;
    }
    // Only slashes after "file:" means no path; the URL is returned unchanged.
    if( pos >= length )
    {
      BaseUtils.info( "URL for file is not defined" );
      return url;
    }
    int posStart = pos;
    StringBuilder sb = new StringBuilder();
    // Slash count decides handling: 1 or 2 keep the path as is, 3 may repair a "\\" prefix, zero
    // or more than 3 are returned unchanged.
    switch( count )
    {
      case 1:
        // file:/c:/  .. the path is usage directly
        break;
      case 2:
        // file://c:/  .. the path is usage directly
        break;
      case 3:
        if( last == '\\' )
        {
          if( pos < length - 1 && url.charAt( pos + 1 ) == '\\' )
          {
            // two backslashes after the slashes .. repair the path
            posStart--;
            pos += 2;
          }
          else
          {
            // a single backslash cannot be resolved
            BaseUtils.info( "Cannot resolve URL" );
            return url;
          }
        }
        break;
      default:
        BaseUtils.info( "Cannot resolve URL: " + url );
        return url;
    }
    // The prefix is copied verbatim; only the part after it has backslashes turned into slashes.
    sb.append( url.substring( 0, posStart ) );
    boolean foundColon = false;
    for( ; pos < length; pos++ )
    {
      char c = url.charAt( pos );
      if( c == '\\' )
      {
        c = '/';
      }
      else if( c == ':' )
      {
        // A second colon (beyond the drive letter) makes the path unresolvable and the original
        // URL is returned.
        if( foundColon )
        {
          BaseUtils.info( "Cannot resolve URL: " + url );
          return url;
        }
        foundColon = true;
      }
      sb.append( c );
    }

    return sb.toString();
  }
}
