package com.inet.pdfc.webgui;

import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Listener that updates the diff limit of all existing result models of a user when the diff limit of the user changes.
 */
class PDFCWebGuiServerPluginClosure9 extends UserEventAdapter {

  final PDFCWebGuiServerPlugin plugin;

  PDFCWebGuiServerPluginClosure9(PDFCWebGuiServerPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public void userAccountUpdated(@Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter) {
    // Only users with open socket connections are handled; without a connection there is no loaded
    // result whose limit could change.
    GUID userGUID = userAccountAfter.getID();
    if (!plugin.socketManager.hasConnections(userGUID)) {
      // no connections of this user, so there is no result to update
      return;
    }

    // The limit may be null on either side; Objects.equals treats two nulls as equal, so null to
    // null is ignored but null to a value is an update.
    Integer limitBefore = userAccountBefore.getValue(PDFCWebGuiServerPlugin.USERFIELD_LIMIT_DIFFS);
    Integer limitAfter = userAccountAfter.getValue(PDFCWebGuiServerPlugin.USERFIELD_LIMIT_DIFFS);
    if (Objects.equals(limitBefore, limitAfter)) {
      // limit was not changed, ignore
      return;
    }

    // persistence IDs of the connections of the user
    Map<String, GUID> pollingIdsByUser = plugin.socketManager.getPollingIdsByUser(userGUID);
    if (pollingIdsByUser.size() > 0) {
      PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
      // update all resultModels of this user
      for (Map.Entry<String, GUID> pollingIdAndPersistenceID : pollingIdsByUser.entrySet()) {
        try {
          // Each entry maps a polling ID to a persistence ID; only the persistence ID is needed to
          // load the stored comparison.
          ComparePersistence comparePersistence = persistenceFactory.getPersistenceSystemAccess(pollingIdAndPersistenceID.getValue());
          ResultModel resultModel = comparePersistence.getResult();
          // Skips comparisons not owned by this user, so a changed limit never touches another
          // user's result.
          if (resultModel != null && Objects.equals(userGUID, comparePersistence.getOwnerID())) {
            // model exist and has the correct user, so update the model
            Settings settings = resultModel.getSettings();
            // The new limit is written under the DIFF_LIMIT setting name and then pushed back to
            // the model, since changing the settings object alone is not applied.
            settings.setSetting(limitAfter, ResultModelUpdater.DIFF_LIMIT.name());
            resultModel.setSetting(settings);
          }
        } catch (IOException e) {
          // A failing comparison is logged and the loop goes on, so one broken persistence does
          // not stop the update of the others.
          PDFCWebGuiServerPlugin.LOGGER.error(e);
        }
      }
    }
  }

}
