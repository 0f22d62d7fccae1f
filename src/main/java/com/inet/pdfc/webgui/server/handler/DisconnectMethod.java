package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.webgui.server.model.DisconnectRequest;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;
import com.inet.pdfc.webgui.server.websocket.PollingConnectionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The {@link ServiceMethod} handler for a disconnecting client.
 */
public class DisconnectMethod extends ServiceMethod<DisconnectRequest, Void> {

  private PollingConnectionManager webSocketRegistry;

  /**
   * Creates a new instance.
   *
   * @param webSocketRegistry to be used by this instance.
   */
  public DisconnectMethod(PollingConnectionManager webSocketRegistry) {
    this.webSocketRegistry = webSocketRegistry;
  }

  @Override
  public String getMethodName() {
    return "disconnect";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * The handler of the client's disconnect request
   *
   * @param request The servlet request. (ignored)
   * @param response The servlet response. (ignored)
   * @param disconnectRequest The data of the request.
   * @return Void not used
   * @throws IOException if any error happens.
   */
  public Void disconnectClient(HttpServletRequest request, HttpServletResponse response,
                               DisconnectRequest disconnectRequest) throws IOException {
    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    UserAccount ua = UserManager.getInstance().getCurrentUserAccount();
    String pollingID = disconnectRequest.getPollingID();
    // The session is keyed by user and polling ID, so the same user in another tab is not
    // affected.
    UserSession userSession = new UserSession(ua.getID(), pollingID);
    GUID guid = disconnectRequest.getGuid();
    ComparePersistence persistence = null;
    if (guid != null) {
      // System access is used so the disconnect is recorded even when normal access checks would
      // fail for this user.
      persistence = pf.getPersistenceSystemAccess(guid);
      if (persistence != null) {
        webSocketRegistry.unregisterObserver(pollingID, persistence);
        persistence.notifyUserAccess(userSession, UserState.DISCONNECTED);
      }
    }

    // Runs whether or not a comparison was given, so the client always leaves the "my comparisons"
    // registry.
    MyComparisonsRegistry.getInstance().removeClient(pollingID);

    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, DisconnectRequest data) throws IOException {
    return disconnectClient(request, response, data);
  }

}
