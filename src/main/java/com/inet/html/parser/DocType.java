package com.inet.html.parser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Document type for the 'DOCTYPE xxx' first line in html / xhtml
 */
public class DocType {
  /**
   * document type
   */
  public enum Type {
    /**
     * unknown
     */
    quirks,
    /**
     * Hypertext Markup Language
     */
    HTML,
    /**
     * EXtensible HyperText Markup Language
     */
    XHTML
  };
  /**
   * variant of the document type
   */
  public enum Variant {
    /**
     * something in between
     */
    Transitional,
    /**
     * No depreciated tags
     */
    Strict,
    /**
     * using frames
     */
    Frameset
  }
  private static final String PREFIX = "<!DOCTYPE html PUBLIC \"-//W3C//DTD ";
  private static final String SUFFIX = "\">";
  /**
   * Locale.US keeps '.' as the decimal separator. "0.0#" prints 2.0 as "2.0", 3.2 as "3.2" and
   * 4.01 as "4.01".
   */
  private static final NumberFormat VERSION_FORMAT;
  static {
    DecimalFormatSymbols dfs = new DecimalFormatSymbols( Locale.US );
    VERSION_FORMAT = new DecimalFormat( "0.0#", dfs );
  }
  private Type type;

  private float version;

  private Variant variant;

  /**
   * Create an DocType with default values (quirks 3.2, transitional)
   */
  public DocType() {
    type = Type.quirks;
    version = 3.2f;
    variant = Variant.Transitional;
  }

  /**
   * Create an DocType with the given values.
   *
   * @param type    web page type
   * @param version of type
   * @param variant variant type
   */
  public DocType( Type type, float version, Variant variant ) {
    this.type = type;
    this.version = version;
    this.variant = variant;
  }

  /**
   * Parse and setup the document type, variant and version.
   *
   * @param docType the doctype in html
   */
  public void parseDocType( String docType ) {
    if( docType == null ) {
      type = Type.quirks;
      version = 3.2f;
      variant = Variant.Transitional;
      return;
    }
    int start = docType.indexOf( "-//W3C//DTD " );
    // If no DTD identifier is found, the fields keep their previous values.
    if( start > 0 ) {
      // 12 is the length of "-//W3C//DTD ". For "-//W3C//DTD HTML 4.01 Transitional//EN" this
      // leaves "HTML 4.01 Transitional".
      int end = docType.indexOf( "//", start + 12 );
      if( end > 0 ) {
        docType = docType.substring( start + 12, end ).trim();
        end = docType.indexOf( ' ' );
        if( end > 0 ) {
          String sType = docType.substring( 0, end );
          if( sType.equals( "HTML" ) ) {
            setType( Type.HTML );
          } else if( sType.equals( "XHTML" ) ) {
            setType( Type.XHTML );
          } else {
            setType( Type.quirks );
            // An unknown type word leaves version and variant unchanged.
            return;
          }
          docType = docType.substring( end ).trim();
          end = docType.indexOf( ' ' );
          if( end < 0 ) {
            end = docType.length();
          }
          try {
            setVersion( Float.parseFloat( docType.substring( 0, end ) ) );
          } catch( Throwable th ) {
            // set the default
            setType( Type.quirks );
            return;
          }
          docType = docType.substring( end ).trim();
          if( docType.length() == 0 ) {
            // With no variant word, versions from 2.0 up to below 4.0 get Transitional, so "HTML
            // 3.2" is Transitional and "HTML 4.01" is Strict.
            setVariant( version >= 2.0f && version < 4.0f ? Variant.Transitional : Variant.Strict );
          } else {
            if( docType.equalsIgnoreCase( "Frameset" ) ) {
              setVariant( Variant.Frameset );
            } else if( docType.equalsIgnoreCase( "Strict" ) ) {
              setVariant( Variant.Strict );
            } else {
              // Any unrecognized variant word maps to Transitional.
              setVariant( Variant.Transitional );
            }
          }
        }
      }
    }
  }

  /**
   * Make the type string for an HTML doc type
   *
   * @return the standard type string
   */
  public String getTypeString() {
    String sRef = null;
    switch( type ) {
      case quirks:
      return null;
      case HTML:
        if( version <= 2.0f ) {
          version = 2.0f;
        }
        if( version >= 4.0f ) {
          version = 4.01f;
          // Transitional maps to "loose.dtd"; other variants use their lower-case name, e.g.
          // "strict.dtd".
          sRef = "http://www.w3.org/TR/html4/" + ( variant != Variant.Transitional ? variant.name().toLowerCase() : "loose" ) + ".dtd";
        }
      break;
      case XHTML:
        if( version <= 1.0f ) {
          version = 1.0f;
          sRef = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-" + variant.name().toLowerCase() + ".dtd";
        }
        if( version > 1.0f ) {
          version = 1.1f;
          sRef = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";
        }
      break;
    }
    StringBuilder buf = new StringBuilder( PREFIX );
    buf.append( type.name() ).append( ' ' ).append( VERSION_FORMAT.format( version ) );
    // Only HTML 4.01 and XHTML 1.0 carry a variant. HTML 3.2 gives <!DOCTYPE html PUBLIC
    // "-//W3C//DTD HTML 3.2//EN">, with no variant and no system identifier.
    if( ( version >= 4.0 && type == Type.HTML ) || ( version == 1.0f && type == Type.XHTML ) ) {
      buf.append( ' ' ).append( variant.name() );
    }
    buf.append( "//EN" );
    if( sRef != null ) {
      buf.append( "\" \"" ).append( sRef );
    }
    buf.append( SUFFIX );
    return buf.toString();
  }

  /**
   * @return the type
   */
  public Type getType() {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType( Type type ) {
    this.type = type;
  }

  /**
   * @return the version
   */
  public float getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion( float version ) {
    this.version = version;
  }

  /**
   * @return the variant
   */
  public Variant getVariant() {
    return variant;
  }

  /**
   * @param variant the variant to set
   */
  public void setVariant( Variant variant ) {
    this.variant = variant;
  }

  /**
   * @return true of xhtml or html &gt;= 4.0
   */
  public boolean isHTML4OrHigher() {
    return type == Type.XHTML || ( type == Type.HTML && version >= 4.0f );
  }
}
