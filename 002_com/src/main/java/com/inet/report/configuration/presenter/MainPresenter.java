package com.inet.report.configuration.presenter;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.configuration.view.MainView;
import com.inet.report.configuration.view.MainViewFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.UIManager;

/**
 * Handles view changes of the main configuration Window and mediates between the view, model (e.g. configuration/ConfigurationManager) and on demand other
 * configuration/...Presenters.
 */
public class MainPresenter
    implements
      MainView.Presenter
{
    private MainView view;

    private final int visibility;

    /**
     * @param visibility needed for {@link ConfigurationEditHandler}
     */
    public MainPresenter( int visibility )
    {
        this.visibility = visibility;
    }

    /**
     * Creates the empty main view and inject the {@link ConfigurationManager} with some data inside.
     * 
     * @param view an empty view
     */
    public void go( MainView view )
    {
        this.view = view;
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        Configuration[] regionalConfigurations = configurationManager.getAll( 1 );
        Configuration[] userConfigurations = configurationManager.getAll( 2 );
        Configuration[] applicationConfigurations = configurationManager.getAll( 4 );

        List<Configuration> configurations = new ArrayList<Configuration>();
        Collections.addAll( configurations, regionalConfigurations );
        Collections.addAll( configurations, userConfigurations );
        Collections.addAll( configurations, applicationConfigurations );

        view.setPresenter( this );
        view.setConfigurations( configurations );
        view.showView();
    }

    /**
     * Configuration type (entry) was selected. The detail view should be updated by retrieving new data (categories) from the {@link ConfigurationEditHandler}.
     */
    @Override
    public void configChanged( Configuration configuration )
    {
        if( configuration == null )
        {
            view.setGroups( null );
        }
        else
        {
            List groups =
                ConfigurationEditHandler.getConfigGroups( configuration.getScope(), configuration.getName(), Locale.getDefault(), visibility );
            view.setGroups( groups );
        }
    }

    /**
     * only for test
     * 
     * @param args arguments
     * @throws Exception if some error occurs
     */
    public static void main( String[] args ) throws Exception
    {
        UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        final int visibility = 4;
        MainPresenter mp = new MainPresenter( visibility );
        MainViewFrame view = new MainViewFrame( visibility );
        mp.go( view );
    }
}
