/*
 * Drives a configuration editor. go collects the configurations of three scopes from the
 * ConfigurationManager singleton, hands them to the view and shows it. The view then reports each
 * selected configuration back through configChanged, which answers with that configuration's
 * groups for the default locale. The visibility given at construction is passed along whenever
 * groups are loaded.
 */
package com.inet.report.configuration.presenter;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.configuration.view.MainView;
import com.inet.report.configuration.view.SwingMainView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

public class MainPresenter implements MainView.Presenter {

    /**
     * Assigned only in go, and configChanged dereferences it, so go must run before any selection
     * is reported.
     */
    private MainView view;

    private final int visibility;

    public MainPresenter( int visibility ) {
        this.visibility = visibility;
    }

    public void go( MainView view ) {
        this.view = view;

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        // The results of the scopes 1, 2 and 4 are appended in that order, which is the order the
        // view receives them.
        Configuration[] serverConfigurations = configManager.getAll( 1 );
        Configuration[] universelConfigurations = configManager.getAll( 2 );
        Configuration[] clientConfigurations = configManager.getAll( 4 );

        ArrayList<Configuration> configurations = new ArrayList<Configuration>();
        Collections.addAll( configurations, serverConfigurations );
        Collections.addAll( configurations, universelConfigurations );
        Collections.addAll( configurations, clientConfigurations );

        view.setPresenter( this );
        view.setConfigurations( configurations );
        view.showView();
    }

    @Override
    public void configChanged( Configuration configuration ) {

        // A null selection clears the view's groups instead of loading any.
        if( configuration == null ) {
            view.setGroups( null );
        } else {
            List groups = ConfigurationEditHandler.getConfigGroups( configuration.getScope(), configuration.getName(), Locale.getDefault(), visibility );
            view.setGroups( groups );
        }
    }

    /*
     * @param args the command line arguments
     * @throws UnsupportedLookAndFeelException 
     * @throws IllegalAccessException 
     * @throws InstantiationException 
     * @throws ClassNotFoundException 
     */
    public static void main( String args[] ) throws Exception {
        // The look and feel is set before the Swing view is built, so its components pick it up.
        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        int visibility = 4;
        new MainPresenter( visibility ).go( new SwingMainView( visibility ) );
    }
}
