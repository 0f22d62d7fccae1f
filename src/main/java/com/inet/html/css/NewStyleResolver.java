package com.inet.html.css;

import com.inet.html.InetHtmlDocument;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.utils.Logger;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class NewStyleResolver implements CSSChangeListener {
  /**
   * values() returns a new array on each call, so it is taken once here instead of once per
   * element.
   */
  private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES = TemporaryStyle.Attribute.values();
  private static final TemporaryStyle.Attribute[] TEMP_ATTRIBUTE_VALUES_CONTENT = new TemporaryStyle.Attribute[]{ TemporaryStyle.Attribute.DISPLAY, TemporaryStyle.Attribute.COLOR, TemporaryStyle.Attribute.WHITE_SPACE, TemporaryStyle.Attribute.FLOAT, TemporaryStyle.Attribute.LINE_HEIGHT, TemporaryStyle.Attribute.TEXT_DECORATION };

  private static Styles defaultStyles = new Styles( "DEFAULT" );
  private static Styles userAgentStyles;

  private Styles styles = new Styles( "INLINE" );

  static {
    try {
      URL url = InetHtmlDocument.class.getResource( "default.css" );
      // Failure to load default.css is fatal: ExceptionInInitializerError leaves this class
      // unusable.
      CssParser cssParser = new CssParser( url, defaultStyles, false, null );
      cssParser.parse();
      if( Logger.doesLog( 4 ) ) {
        Logger.debug( "Defaul CSS loaded" );
      }
    } catch( Throwable ex ) {
      String msg = "The default style sheet cannot be loaded.";
      if( Logger.doesLog( 1 ) ) {
        Logger.error( msg );
      }
      ex.printStackTrace();
      throw new ExceptionInInitializerError( msg );
    }
    try {
      URL url = InetHtmlDocument.class.getResource( "userAgent.css" );
      // The user agent sheet is optional. A missing resource is skipped, and a sheet without rules
      // is dropped so lookups skip it.
      if( url != null ) {
        userAgentStyles = new Styles( "USERAGENT" );
        CssParser cssParser = new CssParser( url, userAgentStyles, false, null );
        cssParser.parse();
        if( Logger.doesLog( 4 ) ) {
          Logger.debug( "User Agent CSS loaded" );
        }
        if( userAgentStyles.getRuleCount() == 0 ) {
          userAgentStyles = null;
        }
      }
    } catch( Throwable ex ) {
      String msg = "The user agent sytle sheet cannot be loaded.";
      if( Logger.doesLog( 1 ) ) {
        Logger.error( msg );
      }
      ex.printStackTrace();
      throw new ExceptionInInitializerError( msg );
    }
  }

  /**
   * Return the value for the style attribute. If the value is inherit, then the
   * element must be already calculated.
   *
   * @param <T> The type of the return value.
   * @param element the element to return the style attribute.
   * @param finder the finder that find attribute to find this type.
   * @return the value of the specific attribute or null if not found.
   */
  public static <T> T getAttributeValue( Element element, AttributeFinder<T> finder ) {
    CSS.Attribute cssAtt = finder.getCSSAttribute();
    if( cssAtt != null ) {
      TemporaryStyle.Attribute realKey = TemporaryStyle.getAttribute( cssAtt );
      T value = null;
      for( Element e = element; e != null; ) {
        AttributeSet atts = e.getAttributes();
        // FLAG_INIT marks elements already processed by fillAttributesNonLocked. The walk stops at
        // the first uninitialized element and falls back to full resolution below.
        if( !atts.isDefined( InetHtmlDocument.FLAG_INIT ) ) {
          // the attributes of this element have not been initialized yet
          break;
        }
        if( !atts.isDefined( realKey ) ) {
          if( !finder.isInherited() ) {
            break;
          }
          e = e.getParentElement();
        } else {
          @SuppressWarnings( "unchecked" )
          T v = (T)atts.getAttribute( realKey );
          if( v != AttributeValue.INHERIT ) {
            value = v;
            break;
          }
          e = e.getParentElement();
        }
      }
      if( value != null ) {
        if( value instanceof AttributeValue ) {
          return value;
        } else {
          return null;
        }
      }
      // No cached value was found, so the value is resolved against the style sheets of the
      // element's document.
      value = ( (InetHtmlDocument)element.getDocument() ).getStyleResolver().getAttributeValueInternal( element, finder );
      return value;
    } else if( element.getAttributes().isDefined( finder.getHTMLAttribute() ) ) {
      return finder.findHtmlAttribute( element );
    } else {
      return null;
    }
  }

  private static <T> T getCSSAttributeValue( Element element, AttributeFinder<T> finder ) {
    if( element == null ) {
      return null;
    }
    CSS.Attribute cssAtt = finder.getCSSAttribute();
    if( cssAtt == null ) {
      return null;
    }
    TemporaryStyle.Attribute realKey = TemporaryStyle.getAttribute( cssAtt );

    if( element.getAttributes().isDefined( realKey ) ) {
      @SuppressWarnings( "unchecked" )
      T value = (T)element.getAttributes().getAttribute( realKey );
      if( value == AttributeValue.INHERIT ) {
        Element parent = element.getParentElement();
        if( parent != null ) {
          return getCSSAttributeValue( parent, finder );
        } else {
          return null;
        }
      } else {
        return value;
      }
    }

    Element parent = element.getParentElement();
    if( parent != null && finder.isInherited() ) {
      return getCSSAttributeValue( parent, finder );
    }

    return null;
  }

  public static boolean matchesAttributes( Element e, AttributeSet attributes ) {
    // A null set imposes no condition. Otherwise every listed attribute must match, and the first
    // mismatch returns false.
    if( attributes == null ) {
      return true;
    }

    Enumeration<?> names = attributes.getAttributeNames();
    while( names.hasMoreElements() ) {
      Object name = names.nextElement();
      Object value = attributes.getAttribute( name );

      // Font size is compared with the element's resolved value. When the element does not resolve
      // to a FontSize, the precomputed float stored under TemporaryStyle FONT_SIZE is used for the
      // comparison.
      if( name == CSS.Attribute.FONT_SIZE ) {
        AttributeFinder<?> finder = GenericFinder.getFinder( (CSS.Attribute)name );
        Object elementValue = StyleResolver.getAttributeValue( e, finder );
        if( value instanceof FontSize && !( elementValue instanceof FontSize ) ) {
          value = (Float)attributes.getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
        }
        // font size values will be compared by float value
        if( value == null || !value.equals( elementValue ) ) {
          return false;
        }
        continue;
      }
      if( name instanceof HTML.Attribute ) {
        // do nothing. don't inspect style attributes
        if( name == HTML.Attribute.STYLE ) {
          continue;
        }
        if( !e.getAttributes().isDefined( name ) ) {
          return false;
        }
        if( !value.equals( e.getAttributes().getAttribute( name ) ) ) {
          return false;
        }
      }
      // Temporary styles are attributes that are already resolved in getStyle
      if( name instanceof CSS.Attribute && !( name instanceof TemporaryStyle ) ) {
        if( !value.equals( StyleResolver.getAttributeValue( e, GenericFinder.getFinder( (CSS.Attribute)name ) ) ) ) {
          return false;
        }
      }

      // Tags are compared by identity.
      if( name == StyleConstants.NameAttribute && value != e.getAttributes().getAttribute( StyleConstants.NameAttribute ) ) {
        return false;
      }
    }

    return true;
  }

  protected <T> T getAttributeValueInternal( Element e, AttributeFinder<T> finder ) {
    boolean isInherited = finder.isInherited();
    // skip content and implied elements for inherited attributes
    while( e != null && isInherited ) {
      Object nameValue = e.getAttributes().getAttribute( StyleConstants.NameAttribute );
      if( nameValue == HTML.Tag.CONTENT || nameValue == HTML.Tag.IMPLIED ) {
        e = e.getParentElement();
      } else {
        break;
      }
    }
    Element startElement = e;
    boolean first = true;
    // Precedence per element: important inline style, author rules with the selector test, user
    // agent rules, default rules, inline style, author rules without the selector test, HTML
    // attribute, then user agent rules without the selector test. A value of INHERIT moves the
    // search to the parent. The "first" flag makes a non-inherited attribute run the loop body
    // exactly once.
    for( ; ( e != null && isInherited ) || first; e = e.getParentElement() ) {
      first = false;
      // 1. test a single style attribute
      Object value = finder.findStyleAttribute( e );
      if( value != null ) {
        if( value == AttributeValue.INHERIT ) {
          continue;
        }
        if( value instanceof AttributeValue && ( (AttributeValue)value ).isImportant() ) {
          return (T)value;
        }
      }

      // 2. test css style with the properly selector
      if( styles != null ) {
        value = finder.findCssAttribute( styles, e, true );
        if( value != null ) {
          if( value == AttributeValue.INHERIT ) {
            continue;
          }
          return (T)value;
        }
      }

      // 3. Inspect the user agent and the default style
      if( userAgentStyles != null ) {
        value = finder.findCssAttribute( userAgentStyles, e, true );
        if( value != null ) {
          if( value == AttributeValue.INHERIT ) {
            continue;
          }
          return (T)value;
        }
      }
      value = finder.findCssAttribute( defaultStyles, e, true );
      if( value != null ) {
        if( value == AttributeValue.INHERIT ) {
          // An explicit INHERIT in the default sheet ends the lookup with null instead of moving
          // to the parent.
          return null;
        }
        return (T)value;
      }

      // 4. test a single style attribute
      value = finder.findStyleAttribute( e );
      if( value != null ) {
        if( value == AttributeValue.INHERIT ) {
          continue;
        }
        return (T)value;
      }

      // 5. test css style without the properly selector
      if( styles != null ) {
        value = finder.findCssAttribute( styles, e, false );
        if( value != null ) {
          if( value == AttributeValue.INHERIT ) {
            continue;
          }
          return (T)value;
        }
      }

      // 7. test HTML attribute
      value = finder.findHtmlAttribute( e );
      if( value != null ) {
        return (T)value;
      }
      // 8. Test the user agent style without the selector

      if( userAgentStyles != null ) {
        value = finder.findCssAttribute( userAgentStyles, e, false );
        if( value != null ) {
          if( value == AttributeValue.INHERIT ) {
            continue;
          }
          return (T)value;
        }
      }

      if( !isInherited ) {
        break;
      }
    }

    // test all elements without the selector test
    first = true;
    // Default rules without the selector test are tried only after the whole chain above found
    // nothing. This lets any ancestor's value win over this loose default match.
    for( e = startElement; ( e != null && isInherited ) || first; e = e.getParentElement() ) {
      first = false;
      Object value = finder.findCssAttribute( defaultStyles, e, false );
      if( value != null ) {
        if( value == AttributeValue.INHERIT ) {
          return null;
        }
        return (T)value;
      }
      if( !isInherited ) {
        break;
      }
    }

    return null;
  }

  /**
   * Look up the attribute value of the element itself, without inheritance,
   * using the given lists of matching rules.
   *
   * @param <T> The type to finde
   * @param e The element to process
   * @param finder The attribute finder
   * @param matchesList all matching style rules
   * @param userAgentMatchesList all matching user agent rules
   * @param defaultMatchesList all matching default rules
   * @return Specific value, or null if not found
   */
  private <T> T getAttributeValueNonInherit( Element e, AttributeFinder<T> finder, List<Selector> matchesList, List<Selector> userAgentMatchesList, List<Selector> defaultMatchesList ) {
    // The inline style is read once and used twice: first as an important value, and later as an
    // ordinary value below the selector-matched rules. This method never visits the parent, so
    // INHERIT is returned to the caller unchanged.
    Object styleValue = finder.findStyleAttribute( e );
    if( styleValue != null && styleValue instanceof AttributeValue && ( (AttributeValue)styleValue ).isImportant() ) {
      return (T)styleValue;
    }

    // test css style with the properly selector
    Object value = null;
    if( styles != null && matchesList != null ) {
      value = finder.findCssAttribute( styles, e, true, matchesList );
      if( value != null ) {
        return (T)value;
      }
    }

    // Inspect the user agent style
    if( userAgentStyles != null && userAgentMatchesList != null ) {
      value = finder.findCssAttribute( userAgentStyles, e, true, userAgentMatchesList );
      if( value != null ) {
        return (T)value;
      }
    }

    // test a single style attribute
    if( styleValue != null ) {
      return (T)styleValue;
    }

    // test css style without the properly selector
    if( styles != null && matchesList != null ) {
      value = finder.findCssAttribute( styles, e, false, matchesList );
      if( value != null ) {
        return (T)value;
      }
    }
    // test HTML attribute
    value = finder.findHtmlAttribute( e );
    if( value != null ) {
      return (T)value;
    }

    // Test the user agent style without the selector
    if( userAgentStyles != null && userAgentMatchesList != null ) {
      value = finder.findCssAttribute( userAgentStyles, e, false, userAgentMatchesList );
      if( value != null ) {
        return (T)value;
      }
    }

    // test the default style without the selector test
    value = finder.findCssAttribute( defaultStyles, e, false, defaultMatchesList );
    if( value != null ) {
      return (T)value;
    }

    return null;
  }

  /**
   * Fill the resolved attributes of the element and all its children.
   *
   * @param element the element to process, whose attributes are calculated
   */
  public void fillAttributesNonLocked( Element element ) {
    AttributeSet atts = element.getAttributes();
    // The flag is set before any lookup, so getAttributeValue calls made during this pass treat
    // this element as initialized.
    setAttribute( atts, InetHtmlDocument.FLAG_INIT, Boolean.TRUE );

    Object value = atts.getAttribute( StyleConstants.NameAttribute );
    HTML.Tag tag = value instanceof HTML.Tag ? (HTML.Tag)value : null;
    boolean isContentElement = value == HTML.Tag.CONTENT;

    List<Selector> matchList;
    if( styles != null ) {
      matchList = styles.createMatchList( element, tag );
      // An empty match list is turned into null, so getAttributeValueNonInherit skips the author
      // sheet altogether.
      if( matchList.size() == 0 ) {
        matchList = null;
      }
    } else {
      matchList = null;
    }
    List<Selector> userAgentMatchList = userAgentStyles != null ? userAgentStyles.createMatchList( element, tag ) : null;
    List<Selector> defaultMatchList = defaultStyles.createMatchList( element, tag );

    // First resolve the font size attribute
    FontSize fontSize = getAttributeValueNonInherit( element, AttributeFinder.FONT_SIZE, matchList, userAgentMatchList, defaultMatchList );
    Element parent = element.getParentElement();
    Float maxFontSize = null;
    if( parent != null ) {
      maxFontSize = (Float)parent.getAttributes().getAttribute( TemporaryStyle.Attribute.FONT_SIZE );
    }
    if( fontSize != null ) {
      float baseFontSize = maxFontSize != null ? maxFontSize.floatValue() : 16;
      Float newFontSize = new Float( fontSize.getValue( baseFontSize ) );
      Object resolvedFontSize = StyleResolver.getAttributeValue( element, AttributeFinder.FONT_SIZE );
      // The size is stored only when it differs from the value already resolved for this element.
      if( resolvedFontSize == null || !( resolvedFontSize instanceof Float ) || newFontSize.floatValue() != ( (Float)resolvedFontSize ).floatValue() ) {
        setAttribute( atts, TemporaryStyle.Attribute.FONT_SIZE, newFontSize );
      }
    }
    TemporaryStyle.Attribute[] attributeValues;
    // only specific attributes if the content of a span found
    if( isContentElement ) {
      attributeValues = TEMP_ATTRIBUTE_VALUES_CONTENT;
    } else {
      attributeValues = TEMP_ATTRIBUTE_VALUES;
    }
    for( TemporaryStyle.Attribute current : attributeValues ) {
      AttributeFinder<?> finder = current.getFinder();
      if( finder != null && finder != AttributeFinder.FONT_SIZE ) {
        if( finder.isInherited() && isContentElement ) {
          continue;
        }
        Object newSize = getAttributeValueNonInherit( element, finder, matchList, userAgentMatchList, defaultMatchList );
        // In CSS styles can be inherited
        // If the value is "inherit", don't resolve the value right now but in the next pass
        if( newSize == AttributeValue.INHERIT ) {
          if( !finder.isInherited() ) {
            setAttribute( atts, current, newSize );
          }
          continue;
        }
        Object sValue = null;
        if( parent != null ) {
          sValue = StyleResolver.getAttributeValue( parent, finder );
        }
        // Values equal to the parent's are not stored. getAttributeValue reaches the parent's
        // entry by walking up.
        if( newSize == null || newSize.equals( sValue ) ) {
          continue;
        }
        setAttribute( atts, current, newSize );
      }
    }
    final int num = element.getElementCount();
    // Children are processed after the parent's values are stored, since their font size and
    // comparisons read the parent. Recursion depth equals tree depth.
    for( int p = 0; p < num; p++ ) {
      Element e = element.getElement( p );
      fillAttributesNonLocked( e );
    }
  }

  /**
   * Set the attribute directly in the attribute set if it is mutable and all
   * values are not null.
   *
   * @param attrSet the attribute set
   * @param name the attribute name
   * @param value the attribute value
   */
  public static void setAttribute( AttributeSet attrSet, Object name, Object value ) {
    // A null argument or an immutable set makes this a no-op.
    if( value == null || attrSet == null || name == null ) {
      return;
    }
    if( attrSet instanceof MutableAttributeSet ) {
      ( (MutableAttributeSet)attrSet ).addAttribute( name, value );
    }
  }

  /**
   * Get style collection
   *
   * @return Styles
   */
  public Styles getStyles() {
    return styles;
  }

  /**
   * Set style collection
   *
   * @param styles Styles
   */
  public void setStyles( Styles styles ) {
    this.styles = styles;
  }

  /**
   * Clear all styles.
   */
  public void clearStyles() {
    if( styles != null ) {
      styles.clear();
    }
  }

  /**
   * Get style sheet names, identifiers used to re-fetch styles later if anything
   * changes.
   *
   * @return Enumeration<?>
   */
  public Enumeration<?> getStyleNames() {
    Vector<String> names = new Vector<String>();

    // The default sheet is always listed. The user agent and inline sheets are listed only when
    // they hold rules.
    if( defaultStyles != null ) {
      names.add( defaultStyles.getName() );
    }

    if( userAgentStyles != null && userAgentStyles.getRuleCount() > 0 ) {
      names.add( userAgentStyles.getName() );
    }

    if( styles != null && styles.getRuleCount() > 0 ) {
      names.add( styles.getName() );
    }

    return names.elements();
  }

  /**
   * Get style sheet by name.
   *
   * @param name String
   * @return Styles
   */
  public Styles getStyleSheet( String name ) {
    // A null name, or one matching no sheet, returns null. Sheets are checked in the order
    // default, user agent, inline.
    if( name != null ) {
      // firstly try for the default style if exists
      if( defaultStyles != null ) {
        if( name.equals( defaultStyles.getName() ) ) {
          return defaultStyles;
        }
      }
      // secondly userAgent style if exists
      if( userAgentStyles != null ) {
        if( name.equals( userAgentStyles.getName() ) ) {
          return userAgentStyles;
        }
      }
      // thirdly try for the style sheet if exists
      if( styles != null ) {
        if( name.equals( styles.getName() ) ) {
          return styles;
        }
      }
    }

    return null;
  }

  @Override
  public void handleNewCSSEntry( Selector newAttribute ) {
  }

  /**
   * Check if the element has relevant attributes (excluding SPAN elements with no styling attributes)
   *
   * @param element the elemtn to check
   * @return true if there is a relevant attribute
   */
  public static boolean hasRelevantInlineStyles( Element element ) {
    AttributeSet atts = element.getAttributes();
    Enumeration<?> names = atts.getAttributeNames();
    // Any element other than SPAN counts as relevant. A SPAN counts only when a TemporaryStyle
    // attribute is present whose original attribute is also defined.
    if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) != HTML.Tag.SPAN ) {
      return true;
    }
    while( names.hasMoreElements() ) {
      Object name = names.nextElement();
      if( name instanceof TemporaryStyle.Attribute && atts.isDefined( ( (TemporaryStyle.Attribute)name ).getOrigAttrib() ) ) {
        return true;
      }
    }
    return false;
  }

}
