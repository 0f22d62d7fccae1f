package com.inet.report.renderer.pdf.model;

/**
 * Extended graphics state dictionary. It holds the alpha values used for transparency, keyed by "a" followed by the alpha
 * value.<br>
 */
public class PDFExtGState extends PDFDefautDictionary {

  public PDFExtGState( PDFContext context ) {
    super( context, Type.DIRECT );
  }

  /**
   *
   * @param alpha value between 0 and 255
   * @return the key of the alpha entry
   */
  public String getAlphaKey( int alpha ) {
    // In PDF/A mode this throws before any entry is created.
    if( getContext().getConfig().isPDFA() ) {
      throw new IllegalStateException( "Transparency is not allowed in PDFA mode" );
    }
    // For example, alpha 128 gives key "a128" with value 128/255, about 0.502. Repeated calls
    // reuse the entry.
    String key = "a" + alpha;
    if( get( key ) == null ) {
      put( key, new PDFAlphaValue( getContext(), alpha / 255f ) );
    }
    return key;
  }
}
