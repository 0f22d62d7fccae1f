/*
 * Asks the user how to resolve one imported datasource configuration whose name already exists in
 * the scope: replace it, rename it or skip it. All handlers share one pending list. When its
 * dialog closes, a handler removes itself from that list and runs the first handler still in it,
 * so the dialogs appear one after another in list order. Once the list is empty, the scope tab is
 * refreshed.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.echo2.ChoiceDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.List;

import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * This class handles configuration name conflicts in the import dialog
 */
final class ImportConflictHandler implements Runnable {

    /**
     * The imported configuration whose name collides with an existing one.
     */
    private final DataSourceConfiguration configuration;

    /**
     * Used only in the dialog text and the final refresh; it may be cut to 17 characters plus
     * "...", so renaming uses the configuration's full name instead.
     */
    private final String configName;

    /**
     * Shared queue of handlers, this one included, that is changed in place.
     */
    private final List<Runnable> pending;

    /**
     * Kept in a field so the close listener can read which option was chosen.
     */
    private ChoiceDialog conflictDialog;

    private final int scope;

    private MessageBundle messages;

    private final ScopeTablePane tab;

    ImportConflictHandler( ScopeTablePane tab, DataSourceConfiguration configuration, String configName, int scope, List<Runnable> pending, MessageBundle messages ) {
        this.tab = tab;
        this.configuration = configuration;
        this.configName = configName;
        this.scope = scope;
        this.pending = pending;
        this.messages = messages;
    }

    @Override
    public void run() {
        this.conflictDialog = new ChoiceDialog( messages.getMsg( "remote.importconflict.title" ), // Title
                messages.getMsg( "remote.importconflict.msg", configName ), // Description
                new String[] { messages.getMsg( "remote.importconflict.replace" ), messages.getMsg( "remote.importconflict.rename" ), messages.getMsg( "remote.importconflict.ignore" ) }, // Options
                messages.getMsg( "remote.importconflict.replace" ), // Standard selection
                new WindowPaneListener() {

                    @Override
                    public void windowPaneClosing( WindowPaneEvent windowpaneevent ) {
                        // Result 0 is replace and 1 is rename, matching the option array; ignore,
                        // or any other result, saves nothing.
                        if( conflictDialog.getResult() == 0 ) {
                            // override the existing configuration
                            DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, scope );
                        } else if( conflictDialog.getResult() == 1 ) {
                            // rename the configuration
                            DataSourceConfiguration newConfig = DataSourceConfigurationManager.createDataSourceConfiguration( DataSourceConfigurationManager.getUniqueName( configuration.getConfigurationName(), scope ), scope );
                            // Only the properties are copied, into a new configuration under a
                            // unique name derived from the full original name.
                            newConfig.addProperties( configuration.getProperties() );
                            DataSourceConfigurationManager.saveDataSourceConfiguration( newConfig, scope );
                        }
                        // remove the running runnable from the pending list and run the next runnable if any
                        pending.remove( ImportConflictHandler.this );
                        // This handler is removed first; otherwise get(0) would return it again
                        // and show the same dialog once more.
                        runNext( pending );
                    }
                } );
    }

    private void runNext( List<Runnable> conflictRunnables ) {
        if( conflictRunnables.size() > 0 ) {
            conflictRunnables.get( 0 ).run();
        } else {
            // Only the last handler gets here, so this refresh receives that handler's possibly
            // shortened name.
            tab.applyScopeName( scope, configName );
        }
    }
}
