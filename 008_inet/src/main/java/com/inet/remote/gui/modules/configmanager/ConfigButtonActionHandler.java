/*
 * Turns the commands of one scope tab's buttons into operations on the tab pane's configuration
 * manager: activate, duplicate, delete, new, edit, import and export. actionPerformed resolves the
 * selected rows to configuration names through rawValueAt, then acts at once or opens a dialog
 * whose close listener does the work only when the user confirms. Every operation that changes the
 * manager ends with refreshTables on the tab pane, which reloads the table models and recomputes
 * which buttons are enabled. The field dialog is shared between an action and its close listener.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.report.config.Configuration;

import echopointng.table.DefaultSortableTableModel;

import java.util.ArrayList;
import java.util.Iterator;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.Download;

/**
 * Handles the actions of the buttons of a {@link ConfigScopeTabPane.ButtonPane}.
 */
class ConfigButtonActionHandler implements ActionListener {
  /**
   * Supplies the scope, the table and its selection model whose rows the commands act on.
   */
  final ConfigScopeTabPane.ButtonPane buttonPane;
  final ConfigScopeTabPane tabPane;

  /**
   * Holds the confirmation dialog of the last activate or delete action, so the anonymous close
   * listener can read its result when the window closes.
   */
  private MessageDialog dialog;

  ConfigButtonActionHandler(ConfigScopeTabPane.ButtonPane buttonPane, ConfigScopeTabPane tabPane) {
      this.buttonPane = buttonPane;
      this.tabPane = tabPane;
  }

  /**
   * Selects the branch by the button's action command string; a command that matches no branch
   * does nothing.
   */
  public void actionPerformed(ActionEvent e) {

      // The bounds come from the selection model, while rows are read from the underlying model after
      // mapping these indexes.
      int minIndex = this.buttonPane.table.getSelectionModel().getMinSelectedIndex();
      int maxIndex = this.buttonPane.table.getSelectionModel().getMaxSelectedIndex();

      if ("activate".equals(e.getActionCommand())) {
          Object configname = null;

          if (minIndex > -1) {
              // The raw, unescaped name is used because the displayed value has angle brackets
              // replaced by square brackets and would not match the stored configuration name.
              configname = rawValueAt( 0, minIndex );
          }

          if (configname != null) {
              Configuration config = this.tabPane.configurationManager.get( this.buttonPane.scope, configname.toString());
              if (config != null) {

                  // A final copy lets the anonymous listener below reach the configuration.
                  final Configuration configuration = config;
                  // Boolean.valueOf yields true only for the text "true", ignoring case, so an
                  // absent key (default "false") or any other value asks for confirmation before
                  // activating.
                  if (!Boolean.valueOf( config.get( "remoteInterface.enabled", "false" ) )) {
                      this.dialog = new MessageDialog(this.tabPane.localizer.getText("config_select.activate"),
                      this.tabPane.localizer.getText("config_select.activate.remoteInterface"),
                      2, 560, new WindowPaneListener() {
                          public void windowPaneClosing(WindowPaneEvent e) {
                            // Activation happens only when the dialog result is 1; any other
                            // result leaves the current configuration unchanged.
                            if(dialog.getResult() == 1) {
                              activateConfiguration( configuration );
                            }
                          }
                      });
                  } else {
                      activateConfiguration( config );
                  }
              }
          }
      } else if ("duplicate".equals(e.getActionCommand())) {
          Object configname = null;

          if (minIndex > -1) {
              configname = rawValueAt( 0, minIndex );
          }

          if (configname != null) {

            Object desc = rawValueAt( 1, minIndex );

            final String name = configname.toString();

            // The naming dialog starts with the source name, the description (empty if none) and
            // this tab's scope; the user may choose another target scope.
            final ConfigNamingDialog conf = new ConfigNamingDialog(name, (desc != null) ? desc.toString(): "", this.buttonPane.scope, this.tabPane.localizer);

              conf.addCloseListener(new WindowPaneListener() {
                  public void windowPaneClosing(WindowPaneEvent event) {
                    if(conf.isConfirmed()) {
                        String newName = conf.getName();
                        int scpe = conf.getScope();
                        String desc = conf.getDescription();

                        // The copy goes from this tab's scope and the old name to the chosen scope
                        // and name; the new copy is then fetched so a non-blank description can be
                        // set on it.
                        tabPane.configurationManager.copy( buttonPane.scope, name, scpe, newName);
                        Configuration config = tabPane.configurationManager.get( scpe, newName );
                        if((desc != null) && (desc.trim().length() > 0)) {
                          config.setDescription(desc);
                        }
                        tabPane.refreshTables();
                      }
                  }
              });
              conf.show();
          }
      } else if ("delete".equals(e.getActionCommand())) {
          if (minIndex > -1 && maxIndex > -1) {
              ArrayList configList = new ArrayList();

              // Every row from the lowest to the highest selected index is visited, mapped through
              // rawValueAt; names the manager no longer knows are skipped.
              for (int i = minIndex; i <= maxIndex; i++) {
                  Object configname = rawValueAt( 0, i );
                  if (configname != null) {
                      Configuration config = this.tabPane.configurationManager.get( this.buttonPane.scope, configname.toString());
                      if (config != null) {
                          configList.add(config);
                      }
                  }
              }

              // Fewer found configurations than rows in the range means the table shows stale
              // entries; for rows 2 to 4, three are expected, and finding two triggers a refresh.
              if (configList.size() < (maxIndex - minIndex + 1)) {
                  this.tabPane.refreshTables();
              }

              if (configList.size() > 0) {
              this.dialog = new MessageDialog(this.tabPane.localizer.getText("config_select.confirm.title"),
                                              this.tabPane.localizer.getText("config_select.confirm.question"),
                                              2, 500, new WindowPaneListener() {
                  public void windowPaneClosing(WindowPaneEvent e) {
                    if(dialog.getResult() == 1) {
                        boolean active = false;

                        //Remove the configs out of the configuration management.
                        Iterator it = configList.iterator();
                        Configuration config;
                        while (it.hasNext()) {
                            config = (Configuration) it.next();
                            // The active configuration is noted before deletion, because after
                            // delete the comparison with getCurrent could no longer be made.
                            if (config.equals(tabPane.configurationManager.getCurrent())) {
                                active = true;
                            }
                            tabPane.configurationManager.delete(config);
                        }

                        //If the current config has been deleted we need to set the current configuration to "null"
                        if (active) {
                            // Clearing the current configuration after the loop means a deleted
                            // configuration does not stay active.
                            tabPane.configurationManager.setCurrent(null);
                        }

                        tabPane.refreshTables();
                      }
                      // The dialog reference is dropped only after the result has been read.
                      dialog = null;
                  }
              });
              }
          }
      } else if ("new".equals(e.getActionCommand())) {
          final ConfigNamingDialog conf = new ConfigNamingDialog(null, null, this.buttonPane.scope, this.tabPane.localizer);

          conf.addCloseListener(new WindowPaneListener() {
              public void windowPaneClosing(WindowPaneEvent event) {
                  if(conf.isConfirmed()) {
                      String name = conf.getName();
                      int scpe = conf.getScope();
                      String desc = conf.getDescription();
                      // The configuration is created in the scope picked in the dialog, not
                      // necessarily this tab's scope, and is then opened in the editor after the
                      // tables are refreshed.
                      Configuration config = tabPane.configurationManager.create( scpe, name );
                      if((desc != null) && (desc.trim().length() > 0)) {
                          config.setDescription(desc);
                      }
                      tabPane.refreshTables();
                      tabPane.owner.editConfiguration(config);
                  }
              }
          });
          conf.show();
      } else if ("edit".equals(e.getActionCommand())) {
          Object configname = null;

          if (minIndex > -1) {
              configname = rawValueAt( 0, minIndex );
          }

          if (configname != null) {
              Configuration config = this.tabPane.configurationManager.get( this.buttonPane.scope, configname.toString());

              if (config != null) {
                  this.tabPane.owner.editConfiguration(config);
              }
          }
      } else if ("import".equals(e.getActionCommand())) {
        new ConfigImportDialog(this.tabPane.configurationManager, this.buttonPane.scope, this.tabPane.localizer, new WindowPaneListener(){

          public void windowPaneClosing( WindowPaneEvent e )
          {
            // Tables are refreshed whenever the import dialog closes, whatever its outcome.
            tabPane.refreshTables();
          }});
      } else if ("export".equals(e.getActionCommand())) {

          Object configname = null;

          if (minIndex > -1) {
              configname = rawValueAt( 0, minIndex );
          }

          if (configname != null) {
              Configuration config = this.tabPane.configurationManager.get( this.buttonPane.scope, configname.toString());
              if (config != null) {
                  // The export is sent to the browser as a download queued on the active
                  // application instance, built from the configuration and the manager.
                  ApplicationInstance.getActive().enqueueCommand(
                          new Download(new ConfigurationExporter(config, this.tabPane.configurationManager), true));
              }
          }

      }
  }

  /**
   * Converts a row index of the sorted view into the underlying model's index before reading, so
   * sorting does not change which configuration is addressed; for columns 0 and 1 the model
   * returns an empty string instead of null.
   */
  private Object rawValueAt(int column, int viewRow) {
    DefaultSortableTableModel model = (DefaultSortableTableModel) this.buttonPane.table.getModel();
    return ((ConfigScopeTabPane.ScopeModel) model.getUnderlyingTableModel()).getRawValueAt( column, model.toUnsortedModelRowIndex( viewRow ) );
  }

  /**
   * Shows the hint dialog without a listener and does not wait for it before switching.
   */
  private void activateConfiguration(Configuration configuration) {

    new MessageDialog(this.tabPane.localizer.getText("config_select.activate"),
    this.tabPane.localizer.getText("config_select.activate.remoteInterface.hint"),
    1, 600, null);

    // After setCurrent, refreshTables re-runs the button pane's stateChanged, which disables
    // activate while this configuration is current.
    this.tabPane.configurationManager.setCurrent( configuration );
    this.tabPane.refreshTables();
  }
}
