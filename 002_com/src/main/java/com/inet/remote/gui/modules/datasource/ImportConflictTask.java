/*
 * Asks the user how to resolve one imported configuration whose name already exists in the target
 * scope, then passes control to the next queued conflict. All instances share one list created by
 * the import dialog. run opens a choice dialog; when it closes, the choice is applied and the task
 * removes itself from the list. The new first entry is then run, or the controller is refreshed if
 * the list is empty.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.echo2.ChoiceDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.List;

import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

final class ImportConflictTask implements Runnable {

  private final DataSourceConfiguration configuration;

  /**
   * Name shown in the dialog, possibly cut to 20 characters by the import dialog; it is also
   * passed to the refresh.
   */
  private final String configurationName;

  private final List<Runnable> pendingTasks;

  private ChoiceDialog conflictDialog;

  private final int scope;

  private MessageBundle messages;

  private final DataSourceController parentPanel;

  ImportConflictTask( DataSourceController parentPanel, DataSourceConfiguration config, String configName, int scope, List<Runnable> pendingTasks,
              MessageBundle messages ) {
    this.parentPanel = parentPanel;
    this.configuration = config;
    this.configurationName = configName;
    this.scope = scope;
    this.pendingTasks = pendingTasks;
    this.messages = messages;
  }

  @Override
  public void run() {
    conflictDialog = new ChoiceDialog( messages.getMsg( "remote.importconflict.title" ),
        messages.getMsg( "remote.importconflict.msg", configurationName ),
        new String[]{ messages.getMsg( "remote.importconflict.replace" ), messages.getMsg( "remote.importconflict.rename" ),
            messages.getMsg( "remote.importconflict.ignore" ) },
        messages.getMsg( "remote.importconflict.replace" ), new WindowPaneListener() {
          @Override
          public void windowPaneClosing( WindowPaneEvent evt ) {
            // Result 0 overwrites the existing configuration, result 1 saves the imported
            // properties under a name made unique from the full imported name, and any other
            // result skips this configuration.
            if( conflictDialog.getResult() == 0 ) {
              // replace
              DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, scope );
            } else if( conflictDialog.getResult() == 1 ) {
              // rename
              DataSourceConfiguration config = DataSourceConfigurationManager
                  .createDataSourceConfiguration( DataSourceConfigurationManager.getUniqueName(
                      configuration.getConfigurationName(), scope ), scope );
              config.addProperties( configuration.getProperties() );
              DataSourceConfigurationManager.saveDataSourceConfiguration( config, scope );
            }
            // Removing itself first makes the next conflict the first entry, so each task runs
            // once.
            pendingTasks.remove( ImportConflictTask.this );
            runNextOrFinish( pendingTasks );
          }
        } );
  }

  /**
   * An empty list means this was the last conflict, and the controller is refreshed with this
   * task's display name.
   */
  private void runNextOrFinish( List<Runnable> tasks ) {
    if( tasks.size() > 0 ) {
      // run the next task
      tasks.get( 0 ).run();
    } else {
      parentPanel.refresh( scope, configurationName );
    }
  }
}
