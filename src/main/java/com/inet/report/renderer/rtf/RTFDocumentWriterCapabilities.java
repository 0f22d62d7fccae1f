package com.inet.report.renderer.rtf;

import com.inet.report.ReportException;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;

import java.util.Properties;

/**
 * Reports what the RTF writer supports: single-page output only in editable mode, no group tree,
 * fixed border widths per border type, and font metrics taken from the shared RTF font handler.
 */
public class RTFDocumentWriterCapabilities extends AbstractWriterCapabilities {

  private Properties userProperties;
  private RTFFont fontHandler;

  RTFDocumentWriterCapabilities(RTFFont fontHandler) {
    this.fontHandler = fontHandler;
  }

  void setUserProperties(Properties userProps) {
    userProperties = userProps;
  }

  @Override
  public boolean isSinglePage() {
    return userProperties != null && Boolean.parseBoolean(userProperties.getProperty("editable"));
  }

  @Override
  public boolean isSupportsGroupTree() {
    // no GroupTree for the RTFRenderer.
    return false;
  }

  @Override
  public int getBorderThickness( int type, boolean shadow ) {
    int borderWidth = 0;
    // Type 2 gives 80, types 1, 3 and 4 give 20, and any other type gives 0. With a shadow, type 2
    // gives 155 and an unknown type gives 75.
    switch( type ) {
      case 2 :
        borderWidth =  80;
        break;
      case 1 :
      case 3 :
      case 4 :
        borderWidth =  20;
    }
    // a shadow widens the border
    if( shadow ) {
      borderWidth += 75;
    }
    return borderWidth;
  }

  @Override
  public boolean processRightAlignedFromRight() {
    return false;
  }

  @Override
  public FontLayout getFontLayout( String fontName, int style, int size, String callerId ) throws ReportException {
    return fontHandler.getFontLayout(fontName, style, size, callerId);
  }

}
