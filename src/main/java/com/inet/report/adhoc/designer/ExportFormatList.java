package com.inet.report.adhoc.designer;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportFormatDescription;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A builder for export format lists.
 */
final class ExportFormatList
{

  /**
   * Returns a list of available export formats.
   * 
   * @param engine the report
   * @return the list of export formats
   */
  @Nonnull
  static List<ExportFormatDescription> listExportFormats( @Nonnull Engine engine )
  {
    // The returned list is extended in place, so collectExportFormats must return a modifiable
    // list.
    List<ExportFormatDescription> formats = ExportReportHandlerBase.collectExportFormats();

    // adds the ad hoc HTML export to the standard formats
    formats.add( new ExportFormatDescription( "adhoc.html",
                                              RendererHelper.messages.getMsg( "export.adHocHTML" ),
                                              false,
                                              Set.of( "*.adhoc.html" ),
                                              null,
                                              "export-format.adhoc",
                                              "html" ) );
    return formats;
  }
}
