package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.DeleteRequest;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * The {@link ServiceMethod} handler to delete a comparison.
 */
public class DeleteMethod extends ServiceMethod<DeleteRequest, Void> {

  private PollingConnectionManager webSocketRegistry;

  /**
   * Creates a new instance.
   *
   * @param webSocketRegistry to be used by this instance.
   */
  public DeleteMethod(PollingConnectionManager webSocketRegistry) {
    this.webSocketRegistry = webSocketRegistry;
  }

  @Override
  public String getMethodName() {
    return "delete";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Handle a delete request.
   *
   * @param request The servlet request. (ignored)
   * @param response The servlet response. (ignored)
   * @param deleteRequest The data of the request.
   * @return Void not used.
   * @throws IOException if any error happens.
   */
  public Void deleteDocument(HttpServletRequest request, HttpServletResponse response,
                             DeleteRequest deleteRequest) throws IOException {
    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    GUID guid = deleteRequest.getGuid();
    if (guid != null) {
      ComparePersistence persistence = pf.getPersistence(guid);
      if (persistence != null) {
        // Viewers are read before removal so their observers can still be unregistered once the
        // comparison is gone.
        List<UserSession> viewers = persistence.getViewers();
        // Removes the comparison first, then detaches each viewer's session from it. A null GUID
        // or unknown comparison is a silent no-op.
        pf.remove(guid, true);
        for (UserSession usersession : viewers) {
          // The removed persistence instance is passed, so the registry must match observers by
          // this object.
          webSocketRegistry.unregisterObserver(usersession.getSessionID(), persistence);
        }
      }
    }
    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, DeleteRequest data) throws IOException {
    return deleteDocument(request, response, data);
  }

}
