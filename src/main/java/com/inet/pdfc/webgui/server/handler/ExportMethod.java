/*
 * Writes a comparison's result to the HTTP response, either as a PDF download or as a PNG preview.
 * Every option is read from request parameters, not from typed request data. The comparison is
 * looked up by the "guid" parameter and must already have a result. Boolean flags switch
 * visibility settings on that result's Settings, and an ExportSetting is filled with page format,
 * documents and output format. ServerUtil then writes the export using both objects.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Base64;

/**
 * The {@link ServiceMethod} handler for a comparisons export request.
 */
public class ExportMethod extends ServiceMethod<Void, Void> {

  @Override
  public String getMethodName() {
    return "export";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  /**
   * Handles export request.
   *
   * @param request The servlet request.
   * @param response The servlet response.
   * @param data not used
   * @return Void not used.
   * @throws IOException if any error happens.
   */
  public Void exportDocument(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    GUID guid;
    try {
      // A malformed guid parameter becomes a comparisonIDinvalid error instead of a raw
      // IllegalArgumentException.
      guid = GUID.valueOf(request.getParameter("guid"));
    } catch (IllegalArgumentException e) {
      throw new ComparisonException(ComparisonErrorCode.comparisonIDinvalid);
    }

    // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other value
    // gives a PDF export.
    boolean preview = Boolean.parseBoolean(request.getParameter("preview"));

    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    ComparePersistence comparePersistence = pf.getPersistence(guid);
    if (comparePersistence == null) {
      throw new ComparisonException(ComparisonErrorCode.comparisonIDnotFound, guid);
    }
    ResultModel resultModel = comparePersistence.getResult();
    if (resultModel == null) {
      throw new ComparisonException(ComparisonErrorCode.comparisonHasNoResult, guid);
    }
    Settings settings = resultModel.getSettings();

    // Header and footer share one flag. Each flag below uses the same parse rule, so it is off
    // unless its parameter is "true".
    settings.setEnabled(Boolean.parseBoolean(request.getParameter("headerandfooter")),
                        new VisibilitySetting[]{Settings.EXPORT.HEADER,
                        Settings.EXPORT.FOOTER});

    settings.setEnabled(Boolean.parseBoolean(request.getParameter("scalepage")),
                        new VisibilitySetting[]{Settings.EXPORT.SCALETOPAGEHEIGHT});

    settings.setEnabled(Boolean.parseBoolean(request.getParameter("hidewithoutdiffs")),
                        new VisibilitySetting[]{Settings.OPTION.ONLYPAGESWITHDIFFS});

    settings.setEnabled(Boolean.parseBoolean(request.getParameter("comments")),
                        new VisibilitySetting[]{Settings.EXPORT.COMMENTS});

    settings.setEnabled(Boolean.parseBoolean(request.getParameter("outlinemarker")),
                        new VisibilitySetting[]{Settings.METAOPTION.ALLOUTLINEMARKER});

    ExportSetting exportSetting = new ExportSetting();

    // The "auto" branch enables SCALETOPAGEHEIGHT again after the scalepage flag above. Because of
    // this order, auto format always scales to page height, even with scalepage=false.
    if ("auto".equals(request.getParameter("paperformat"))) {
      exportSetting.setPageFormat(ExportSetting.PageFormat.AUTO);
      settings.setEnabled(true,
                          new VisibilitySetting[]{Settings.EXPORT.AUTOPAGESSIZE,
                          Settings.EXPORT.SCALETOPAGEHEIGHT});
    } else {
      // Explicit sizes must be present and numeric; otherwise Integer.parseInt throws a
      // NumberFormatException, which leaves this method.
      exportSetting.setPaperWidth(Integer.parseInt(request.getParameter("paperwidth")));
      exportSetting.setPaperHeight(Integer.parseInt(request.getParameter("paperheight")));
      settings.setEnabled(false,
                          new VisibilitySetting[]{Settings.EXPORT.AUTOPAGESSIZE});
    }

    exportSetting.setExportPage(ExportSetting.ExportPage.getValue(request.getParameter("documents")));

    if (preview) {
      response.setContentType("image/png");
      exportSetting.setExportFormat(ExportSetting.ExportFormat.PNG);
      // For a preview, the start page and end page are both set to 0.
      exportSetting.setStartPage(0);
      exportSetting.setEndPage(0);
    } else {
      response.setContentType("application/pdf");
      exportSetting.setExportFormat(ExportSetting.ExportFormat.PDF);

      String password = request.getParameter("password");
      // The password arrives Base64-encoded and, once decoded, is URL-decoded as UTF-8. For
      // example, "cGElMjBzcw==" decodes to "pa%20ss" and then to "pa ss".
      exportSetting.setOwnerPass(URLDecoder.decode(new String(Base64.getDecoder().decode(password)), "UTF-8"));

      String embedFonts = request.getParameter("fontembedding");
      // If the parameter is absent, the ExportSetting default for font replacement stays in place.
      if (embedFonts != null) { // null, if parameter is not given.
        exportSetting.setReplaceSystemFonts(Boolean.valueOf(embedFonts));
      }

      // The content type and the download file name are set before the output stream is written,
      // because response headers cannot change once output has been committed.
      ServletUtils.setContentDisposition(response, ServerUtil.getFileName(comparePersistence, ".pdf"), false);
    }

    // write the export to the response
    ServerUtil.exportComparePersistence(comparePersistence, response.getOutputStream(), exportSetting, settings);

    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    return exportDocument(request, response, data);
  }

}
