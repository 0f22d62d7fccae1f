/*
 * Drives the main configuration window. go collects the configurations of the three scopes 1, 2
 * and 4 from ConfigurationManager, then hands itself and the combined list to the view and shows
 * it. configChanged loads the groups of the configuration the view reports, filtered by the
 * visibility flags fixed at construction.
 */
package com.inet.report.configuration.presenter;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.configuration.view.MainView;
import com.inet.report.configuration.view.MainViewImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

public class MainPresenter implements MainView.Presenter {

    private MainView view;

    private final int visibility;

    /**
     * creates a new MainPresenter
     *
     * @param visibility the flags that define which config elements are visible
     */
    public MainPresenter( int visibility )
    {
        this.visibility = visibility;
    }

    public void go( MainView view ) {
        this.view = view;

        // The lists are appended in the order 1, 2, 4, so the view receives system, then user,
        // then temporary configurations.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration[] systemConfigs = manager.getAll( 1 );
        Configuration[] userConfigs = manager.getAll( 2 );
        Configuration[] temporaryConfigs = manager.getAll( 4 );

        List<Configuration> configList = new ArrayList<Configuration>();
        Collections.addAll( configList, systemConfigs );
        Collections.addAll( configList, userConfigs );
        Collections.addAll( configList, temporaryConfigs );

        view.setPresenter( this );
        view.setConfigurations( configList );
        view.showView();
    }

    @Override
    public void configChanged( Configuration configuration ) {
        // A null selection clears the groups instead of querying with no scope or name.
        if( configuration == null )
        {
            view.setGroups( null );
        }
        else
        {
            List groups = ConfigurationEditHandler.getConfigGroups( configuration.getScope(), configuration.getName(), Locale.getDefault(), visibility );

            view.setGroups( groups );
        }
    }

    public static void main( String[] args ) throws Exception {
        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        // The same visibility flags go to both the presenter and the view, so both filter alike.
        int visibility = 4;
        new MainPresenter( visibility ).go( new MainViewImpl( visibility ) );
    }
}
