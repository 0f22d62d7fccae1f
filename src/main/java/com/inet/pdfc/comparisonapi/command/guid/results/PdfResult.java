/*
 * Exports a finished comparison as a PDF, reusing ReportResult.buildOutput for the export and
 * overriding only how request parameters map onto the ExportSetting and the user Settings. Each
 * optional parameter changes its setting only when present, so omitted ones keep the values of a
 * new ExportSetting and the user's stored settings. Unlike ReportResult.applySettings, this
 * override does not set an export format.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.server.model.ExportSetting;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.List;

/**
 * Report of differences in a comparison in pdf format
 *
 */
public class PdfResult extends ReportResult
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    return ResultType.PDF;
  }

  /**
   * Checks the request against the PDF-specific parameter names, each marked optional; the result
   * is used only by coreServletHasToHandleRequest.
   */
  private String getReportOptions( HttpServletRequest request )
  {
    MultiPartRequestParser requestParser = new MultiPartRequestParser( request );
    return ComparisonUtils.validateParameters( requestParser, "comments;optional", "pageformat;optional",
                                               "orientation;optional", "onlyside;optional",
                                               "headerandfooter;optional", "fittopage;optional",
                                               "onlydifferent;optional", "exportbydiff;optional",
                                               "fontembedding;optional" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void applySettings( ExportSetting exportSetting, MultiPartRequestParser request, Settings settings )
  {
    String pagesize = request.getParameter( "pageformat" );
    if ( pagesize != null )
    {
      ExportSetting.PageFormat pageFormat = ExportSetting.PageFormat.getValue( pagesize );
      exportSetting.setPageFormat( pageFormat );
      // Automatic page sizing is enabled exactly when the page format resolves to AUTO and
      // disabled for any other format.
      settings.setEnabled( pageFormat == ExportSetting.PageFormat.AUTO, Settings.EXPORT.AUTOPAGESSIZE );
    }
    String pageorientation = request.getParameter( "orientation" );
    if ( pageorientation != null )
    {
      exportSetting.setOrientation( ExportSetting.Orientation.getValue( pageorientation ) );
    }
    String pagerange = request.getParameter( "onlyside" );
    if ( pagerange != null )
    {
      exportSetting.setExportPage( ExportSetting.ExportPage.getValue( pagerange ) );
    }
    String password = request.getParameter( "password" );
    if ( password != null )
    {
      // The password arrives Base64-encoded and is decoded into the owner password of the export.
      exportSetting.setOwnerPass( new String( Base64.getDecoder().decode( password ) ) );
    }
    String headerAndFooter = request.getParameter( "headerandfooter" );
    if ( headerAndFooter != null )
    {
      boolean headerandfooter = Boolean.parseBoolean( headerAndFooter );
      // One flag turns header and footer on or off together.
      settings.setEnabled( headerandfooter, Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER );
    }
    String fittopage = request.getParameter( "fittopage" );
    if ( fittopage != null )
    {
      settings.setEnabled( Boolean.parseBoolean( fittopage ), Settings.EXPORT.SCALETOPAGEHEIGHT );
    }
    String onlyDifferent = request.getParameter( "onlydifferent" );
    if ( onlyDifferent != null )
    {
      settings.setEnabled( Boolean.parseBoolean( onlyDifferent ), Settings.OPTION.ONLYPAGESWITHDIFFS );
    }
    String comments = request.getParameter( "comments" );
    // Only an explicit "false", in any case, changes the comments setting, turning it off; any
    // other value or a missing parameter leaves it as stored.
    if ( "false".equalsIgnoreCase( comments ) )
    {
      settings.setEnabled( Boolean.parseBoolean( comments ), Settings.EXPORT.COMMENTS );
    }
    String embeding = request.getParameter( "fontembedding" );
    if ( embeding != null )
    {
      // The parsed value goes to setReplaceSystemFonts; any value other than "true", in any case,
      // parses as false.
      exportSetting.setReplaceSystemFonts( Boolean.parseBoolean( embeding ) );
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID genericObject,
                                                List<String> pathTokens )
  {
    // Returns true exactly when validateParameters yields a non-null string for this request.
    return getReportOptions( request ) != null;
  }
}
