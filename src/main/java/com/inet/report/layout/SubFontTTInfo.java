package com.inet.report.layout;

import com.inet.report.config.font.truetype.SubFontTT;

/**
 * Holder for informations about a subfont and its ID and count of characters
 * 
 */
public class SubFontTTInfo {

  public SubFontTT subFontTT;

  public int id;

  public int charCount;

  /**
   * Constructor.
   */
  public SubFontTTInfo( SubFontTT subFontTT, int id, int charCount ) {
    super();
    this.subFontTT = subFontTT;
    this.id = id;
    this.charCount = charCount;
  }

  @Override
  public boolean equals( Object o ) {
    // Equality depends only on id, and hashCode is not overridden to match it.
    return o instanceof SubFontTTInfo && ( (SubFontTTInfo)o ).id == id;
  }

}
