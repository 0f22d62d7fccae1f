/*
 * Runs the configuration manager's presenter against a stub view that only records what it
 * receives, so no window or display is needed. go() hands the stub the configurations and
 * configChanged() hands it the groups of one configuration. A property of the logging category is
 * then changed and saved through ConfigurationEditHandler and read back from the
 * ConfigurationManager.
 */
package com.inet.report.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.ConfigurationEditHandler;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.configuration.presenter.MainPresenter;
import com.inet.report.configuration.view.MainView;

/**
 * The Swing configuration manager without a display: its presenter fills a view with the configurations and the
 * category groups of the chosen one, and a changed value is saved the way its category dialog saves it.
 */
public class ConfigurationManagerWindowTest
{
    @TempDir
    static Path dir;

    @Test
    public void presenterShowsAndSaves() throws Exception
    {
        // The preferences go to the temporary folder before ConfigurationManager is used, so the
        // created configuration is stored there.
        Files.createDirectories( dir.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "system" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "user" ).toString() );
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.create( ConfigurationManager.SCOPE_USER, "swingTest" );

        List<Configuration> shown = new ArrayList<>();
        List<ConfigGroup> groups = new ArrayList<>();
        // Each setter of the stub adds to a list, so the test can check what the presenter handed
        // over. setPresenter and showView do nothing.
        MainView view = new MainView()
        {
            @Override
            public void setPresenter( Presenter presenter ) { }

            @Override
            public void setConfigurations( List<Configuration> configurations ) { shown.addAll( configurations ); }

            @Override
            public void setGroups( List<ConfigGroup> list ) { groups.addAll( list ); }

            @Override
            public void showView() { }
        };
        MainPresenter presenter = new MainPresenter( 4 );
        presenter.go( view );
        // go() must have passed the list of configurations, including the one just created.
        assertTrue( shown.stream().anyMatch( c -> c.getName().equals( "swingTest" ) ), shown.toString() );
        // The groups arrive only after a configuration is chosen. The logging category must be
        // among them.
        presenter.configChanged( config );
        assertFalse( groups.isEmpty() );
        assertTrue( groups.stream().flatMap( g -> g.getCategories().stream() ).anyMatch( c -> c.getKey().equals( "category.logging" ) ) );

        // The category is loaded again through the handler by scope and name, with the same 4 that
        // was given to the presenter.
        ConfigCategory logging = ConfigurationEditHandler.getCategory( config.getScope(), config.getName(), "category.logging", Locale.getDefault(), 4 );
        ConfigProperty<?> maxSize = logging.getProperties().stream().filter( p -> "log.maxsize".equals( p.getKey() ) ).findFirst().get();
        maxSize.setStringValue( "55" );
        // save returns the error messages, so an empty list means the value was accepted.
        List<String> errors = ConfigurationEditHandler.save( config.getScope(), config.getName(), Collections.singletonList( maxSize ), 4 );
        assertEquals( Collections.emptyList(), errors );
        // Reading the value back from a fresh lookup in the manager shows it was stored in the
        // configuration itself.
        assertEquals( "55", manager.get( ConfigurationManager.SCOPE_USER, "swingTest" ).get( "log.maxsize" ) );
    }
}
