/*
 * Exports a finished comparison as a report file written directly into the HTTP response, with
 * format and options taken from request parameters. buildOutput parses the request and lets
 * applySettings, which subclasses such as PdfResult override, fill an ExportSetting and per-user
 * Settings. It then sets the content type and a filename header and hands everything to ServerUtil
 * for the export. When the client asks to export only on differences and there are none, nothing
 * is written. buildOutput always returns null, since any body goes straight to the response.
 */
package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResponseFormat;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Report of differences in a comparison
 *
 */
public class ReportResult extends ResultBlocking
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultType getResultType()
  {
    return ResultType.REPORT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  OutputElement buildOutput( HttpServletRequest request,
                             @Nonnull HttpServletResponse response, ComparePersistence persistence,
                             ResponseFormat output )
      throws IOException
  {
    ExportSetting exportSetting = new ExportSetting();
    MultiPartRequestParser requestParser = new MultiPartRequestParser( request );
    String exportByDiff = requestParser.getParameter( "exportbydiff" );
    String exportIfDiff = requestParser.getParameter( "exportifdiff" );
    // Export runs unless exportbydiff or exportifdiff is true and the difference count is zero;
    // for example exportbydiff=true with a count of 0 skips the export, while a missing parameter
    // parses as false and so always exports.
    if ( !( Boolean.parseBoolean( exportByDiff ) || Boolean.parseBoolean( exportIfDiff ) )
        || persistence.getResult().getDifferencesCount( true ) != 0 )
    {
      UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
      UserSettingsImpl defaultSettings = new UserSettingsImpl( currentUser.getID() );
      // Settings are applied before the content type and filename are set, because both depend on
      // the export format chosen in applySettings.
      applySettings( exportSetting, requestParser, defaultSettings );
      response.setContentType( exportSetting.getExportFormat().getMimeType() );
      response.setHeader( "content-disposition",
                          "filename=\"" + ( ServerUtil.getFileName( persistence, exportSetting.getExportFormat().getFileSuffix() ) )
                          + "\"" );
      if ( persistence.getResult() == null && ComparisonAPIPlugin.LOGGER.isDebug() )
      {
        ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " result is empty!" );
      }
      // The export writes into the response stream, so the content type and filename header must
      // already be in place.
      ServerUtil.exportComparePersistence( persistence, response.getOutputStream(), exportSetting, defaultSettings );
    }
    else
    {
      // No body is written on this branch; only a debug line records that this result type had no
      // differences.
      ComparisonAPIPlugin.LOGGER.debug( SessionStore.getHttpSessionId() + " for api call result "
                                        + getResultType().getType() + " has no difference" );
    }
    return null;
  }

  /**
   * Validates against the report parameter names, each marked optional.
   */
  private String getReportOptions( HttpServletRequest request )
  {
    MultiPartRequestParser requestParser = new MultiPartRequestParser( request );
    return ComparisonUtils.validateParameters( requestParser, "reportformat;optional", "detailed;optional",
                                               "profile;optional", "exportbydiff;optional" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Boolean coreServletHasToHandleRequest( HttpServletRequest request, GUID genericObject,
                                                List<String> pathTokens )
  {
    return getReportOptions( request ) != null;
  }

  void applySettings( ExportSetting exportSetting, MultiPartRequestParser request, Settings settings )
  {
    String reportFormat = request.getParameter( "reportformat" );
    // The format key is "report" followed by the raw parameter, so reportformat=pdf looks up
    // "reportpdf".
    exportSetting.setExportFormat( ExportSetting.ExportFormat.getReportFormat( "report" + reportFormat ) );
    String password = request.getParameter( "password" );
    if ( password != null )
    {
      exportSetting.setOwnerPass( new String( Base64.getDecoder().decode( password ) ) );
    }
    String detailed = request.getParameter( "detailed" );
    if ( detailed != null )
    {
      exportSetting.setReportDetailed( Boolean.parseBoolean( detailed ) );
    }
    String profile = request.getParameter( "profile" );
    if ( profile != null )
    {
      exportSetting.setReportAppendSetting( Boolean.parseBoolean( profile ) );
    }
  }
}
