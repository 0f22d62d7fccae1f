package com.inet.report.config.font;

/**
 * This interface is supposed to be implemented by a class about to support font embedding in a PDF file.
 * getFonts() supplies the arguments that are needed for making a font handle, setFontName() receives the name of
 * the font created.
 */
public interface FontProvider2 {

  /**
   * Returns a parameter list sufficient to create the font handle.
   */
  public Object[] getFonts();

  /**
   * Receives the name of the font created.
   */
  public void setFontName( String fontName );

}
