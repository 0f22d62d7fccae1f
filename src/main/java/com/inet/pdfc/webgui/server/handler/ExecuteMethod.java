/*
 * Starts a stored comparison. It looks up the comparison by GUID, builds a compare runner,
 * optionally switches the comparison to the requested profile, gives the runner the owner's user
 * settings and passes it to the comparison to run. A start request for a comparison that is
 * already running is logged at debug level and not reported to the client.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The {@link ServiceMethod} handler for starting a comparison.
 */
public class ExecuteMethod extends ServiceMethod<ExecuteRequest, Void> {

  @Override
  public String getMethodName() {
    return "execute";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * The handler of the comparisons execute-request.
   *
   * @param request The servlet request. (ignored)
   * @param response The servlet response. (ignored)
   * @param executeRequest The data of the request.
   * @return Void not used.
   * @throws IOException if any error happens.
   */
  public Void executeComparison(HttpServletRequest request, HttpServletResponse response,
                                ExecuteRequest executeRequest) throws IOException {
    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    GUID guid = executeRequest.getGuid();
    // A null GUID makes the call do nothing; it returns null without an error.
    if (guid != null) {
      CompareRunner cr = CompareRunnerFactory.createRunner();
      // Runs started here never create highlight data.
      cr.setComparerProperty(ComparatorProperty.createHighlightData, "false");
      ComparePersistence cp = pf.getPersistence(guid);
      if (cp == null) {
        // An unknown GUID is reported with the GUID so the client can tell which comparison is
        // missing.
        throw new ComparisonException(ComparisonErrorCode.comparisonIDnotFound, executeRequest.getGuid());
      }

      String configuration = executeRequest.getConfiguration();
      // Without a configuration the comparison keeps its current profile; when one is given, it is
      // set before the run starts so the run uses it.
      if (configuration != null) {
        cp.setProfile(GUID.valueOf(configuration));
      }

      // Settings come from the comparison's owner, not the user who sent the request.
      cr.setSettings(new UserSettingsImpl(cp.getOwnerID()).copy());
      try {
        // An IllegalStateException here is taken to mean the comparison is already running, so a
        // second start is only logged.
        cp.comparePersistence(cr);
      } catch (IllegalStateException e) {
        // already running. ignore.
        PDFCWebGuiServerPlugin.LOGGER.debug(new Exception("Comparison is already running", e));
      }
    }
    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, ExecuteRequest data) throws IOException {
    return executeComparison(request, response, data);
  }

}
