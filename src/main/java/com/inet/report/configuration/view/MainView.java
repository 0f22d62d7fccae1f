package com.inet.report.configuration.view;

import com.inet.config.Configuration;
import com.inet.report.config.structure.model.ConfigGroup;

import java.util.List;

/**
 * The base view of the whole application
 *
 */
public interface MainView {

    /**
     *
     * A presenter controlling the main view
     *
     */
    public interface Presenter {

        /**
         * This will be called if the active configuration was changed
         *
         * @param newConfig the now active configuration
         */
        public void configChanged( Configuration newConfig );
    }

    /**
     * @param presenter the presenter controlling this view
     */
    void setPresenter( Presenter presenter );

    /**
     * @param configurations the configurations to show
     */
    void setConfigurations( List<Configuration> configurations );

    /**
     * @param list the configuration groups to show
     */
    void setGroups( List<ConfigGroup> list );

    /**
     * Shows the view
     */
    void showView();

}
