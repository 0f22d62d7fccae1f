package com.inet.report.renderer.html;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the mapping of generic font family names to actual font family names
 * and provides the resolving of generic font families in the style information
 * of HTML elements.
 *
 */
public class HtmlFontFamilies
{
  /**
   * The generic font families in order of priority. The order must match with the
   * {@link #fontCandidates}
   */
  private static final String[] genericFamilies = new String[]{ "sansserif", "serif", "monospaced", "sans serif" };

  /**
   * The mapping of generic font families to possible actual font family candidates in order of priority. The order 
   * must match with the {@link #genericFamilies}.
   */
  private static String[][] fontCandidates = new String[][]{
             { "Arial", "Helvetica", "sans-serif" },
             { "Times New Roman", "Times", "serif" },
             { "Courier New", "monospace" }
  };

  /**
   * The best candidates for the generic font families
   */
  private static String[] resolvedFonts;

  static
  {
    // Runs once at class load and consults the local graphics environment. The available names are
    // lowercased so matching ignores case.
    resolvedFonts = new String[fontCandidates.length];
    String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    for( int j = 0; j < availableFonts.length; j++ )
    {
      availableFonts[j] = availableFonts[j].toLowerCase();
    }
    for( int i = 0; i < fontCandidates.length; i++ )
    {
      for( int candidatePos = 0; candidatePos < fontCandidates[i].length; candidatePos++ )
      {
        String candidate = fontCandidates[i][candidatePos].toLowerCase();
        boolean found = false;
        for( int j = 0; j < availableFonts.length; j++ )
        {
          if( availableFonts[j].equals( candidate ) )
          {
            resolvedFonts[i] = fontCandidates[i][candidatePos];
            found = true;
            break;
          }
        }
        if( found )
        {
          break;
        }
      }
      // If no candidate is installed, the first candidate is used, so every entry is non-null.
      if( resolvedFonts[i] == null )
      {
        resolvedFonts[i] = fontCandidates[i][0];
      }
    }
  }

  /**
   * Find out, if the given font family name is a generic name and get the mapped name.
   * 
   * @param fontName the font family name to test
   * @return null, if the font name is not generic. Otherwise the best matching font name.
   */
  static String resolveFontFamily( String fontName )
  {
    int fontIndex = genericFamilyIndex( fontName );
    if( fontIndex != -1 )
    {
      return resolvedFonts[fontIndex];
    }
    return null;
  }

  /**
   * Test, if the font name is a generic name.
   * 
   * @param fontName the font name to check
   * @return -1, if the font name is not generic, otherwise the index within the 
   * generic font families array.
   */
  private static int genericFamilyIndex( String fontName )
  {
    // fontName must not be null. The lowercasing makes "Serif" and "SERIF" match too.
    fontName = fontName.toLowerCase();
    for( int i = 0; i < genericFamilies.length; i++ )
    {
      if( genericFamilies[i].equals( fontName ) )
      {
        // "sans serif" sits at index 3 and folds to 0, so it shares the "sansserif" candidates.
        // There are only three rows in fontCandidates.
        return i % 3;
      }
    }
    return -1;
  }

  /**
   * Replace all generic font families in the given style definition with a real
   * font family name.
   *
   * @param style The style definition to replace the generic font families in
   * @return the style definition with replaced generic font families. Eg.
   *         <code>"font-family: monospaced;font-size: 23px"</code> may be
   *         changed to <code>"font-family: Courier New;font-size: 23px"</code>
   */
  static String replaceFontFamilies( String style )
  {
    List<FontFamilyMatch> matches = findFontFamilyMatches( style );
    if( matches == null )
    {
      return style;
    }
    // Replaces from the last match backwards, so earlier offsets remain valid after text of a
    // different length is inserted.
    for( int i = matches.size() - 1; i >= 0; i-- )
    {
      FontFamilyMatch match = matches.get( i );
      int start = match.getOffset();
      int fontIdx = match.getFontIndex();
      style = style.substring( 0, start ) + resolvedFonts[fontIdx % 3] + style.substring( start + genericFamilies[fontIdx].length() );
    }
    return style;
  }

  /**
   * Find the position of the generic font names in the style definition
   *
   * @param style the style definition to search in
   * @return a list with {@link FontFamilyMatch} or null if no generic font family
   *         was found
   */
  private static List<FontFamilyMatch> findFontFamilyMatches( String style )
  {
    // Stays null until the first match, so callers check for null rather than an empty list.
    List<FontFamilyMatch> matches = null;
    // Lowercased so property and family names are found regardless of case.
    style = style.toLowerCase();
    int pos = 0;
    while( ( pos = style.indexOf( "font-family", pos ) ) != -1 )
    {
      int begin = pos;
      pos += "font-family".length();
      // Only whitespace followed by a colon may come after the property name. For example,
      // "font-family-x" is rejected and the search resumes right after "font-family".
      boolean separator = true;
      while( pos < style.length() )
      {
        char next = style.charAt( pos );
        if( Character.isWhitespace( next ) )
        {
          pos++;
        }
        else if( next == ':' )
        {
          pos++;
          break;
        }
        else
        {
          pos = begin + "font-family".length();
          separator = false;
          break;
        }
      }
      // no colon after the property name, continue searching
      if( !separator )
      {
        continue;
      }
      while( pos < style.length() )
      {
        char next = style.charAt( pos );
        if( Character.isWhitespace( next ) )
        {
          pos++;
        }
        else if( next == '\"' )
        {
          pos++;
          break;
        }
        else
        {
          break;
        }
      }
      boolean found = false;
      // Only the first value after the colon is checked. In "font-family: Arial, serif" nothing is
      // replaced.
      for( int idx = 0; idx < genericFamilies.length; idx++ )
      {
        if( style.startsWith( genericFamilies[idx], pos ) )
        {
          found = true;
          if( matches == null )
          {
            matches = new ArrayList<FontFamilyMatch>();
          }
          matches.add( new FontFamilyMatch( pos, idx ) );
          pos += genericFamilies[idx % 3].length();
          break;
        }
      }
      if( found )
      {
        continue;
      }
      // The value is not generic, so the search continues after this property name.
      pos = begin + "font-family".length();
    }
    return matches;
  }
}
