/*
 * Plugs MongoDB into the reporting server: on extension registration it adds the data factory and
 * a driver style sheet that lists the connection properties (class name, URI, user, password) with
 * their defaults. The style sheet and MongoDbDriverProperty take their display texts from the
 * shared messages bundle. Help for the data source is registered under the plugin's id, restricted
 * by a permission; init, reset and restart do nothing.
 */
package com.inet.report.mongodb;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.database.DataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This Plugin provides the DataFactory for Mongo DB.
 * 
 */
@PluginInfo(id = "datasource.mongodb",
            version = "26.10.216",
            dependencies = "reporting",
            internal = "mongodb-driver-sync.jar;bson.jar;mongodb-driver-core.jar",
            icon = "com/inet/report/mongodb/structure/mongodb_48.png",
            flags = "designer",
            group = "datasource;reporting")
public class MongoDbServerPlugin implements ServerPlugin
{

  /**
   * Package-visible so MongoDbDriverProperty and the anonymous style sheet below resolve their
   * labels from the same bundle, loaded relative to this plugin's class.
   */
  static final I18nMessages messages = new I18nMessages( "com.inet.report.mongodb.i18n.Labels", MongoDbServerPlugin.class );

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServerPluginManager manager )
  {
    //nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    //nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
    //nothing to do
  }

  @Override
  public void registerHelp( HelpProviderContainer container )
  {
    // The help id matches the plugin id, and the help is available only to holders of the
    // "interface_remotedesigner" permission, which is created if it does not yet exist.
    HelpProviderImpl datasourceHelp = new HelpProviderImpl( "datasource.mongodb", 4171,
        new Permission[]{ Permission.valueOfExistingOrCreate( "interface_remotedesigner" ) } )
    {
    };
    container.add( datasourceHelp, new String[0] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager manager )
  {
    // register the DataFactory to use Mongo DB
    manager.register( DataFactory.class, new MongoDbDataFactory() );

    List<DriverProperty> defaultDriver = new ArrayList<>();
    // The class-name property defaults to MongoDbDataFactory, tying connections made with this
    // style sheet to the factory registered above.
    defaultDriver.add( new MongoDbDriverProperty( "databaseClassName", 9, MongoDbDataFactory.class.getName() ) );
    // The default URI names the database "admin", which MongoDbClient keeps as the fallback
    // database for table sources that name none.
    defaultDriver.add( new MongoDbDriverProperty( "uri", 1, "mongodb://localhost:27017/admin" ) );
    defaultDriver.add( new MongoDbDriverProperty( "user", 1, "" ) );
    defaultDriver.add( new MongoDbDriverProperty( "password", 7, "" ) );

    // Register an empty style to identify the Mongo DB connection
    DriverStyleSheet mongoDbConnectionStyle = new DriverStyleSheet( null, "MongoDB, Inc.", null, defaultDriver )
    {

      // No help text for the driver itself, unlike each property, whose help comes from the
      // messages bundle.
      @Override
      public String getHelp()
      {
        return "";
      }

      @Override
      public String getDisplayName()
      {
        return messages.getMsg( "driver.name" );
      }

      @Override
      public String getDescription()
      {
        return messages.getMsg( "driver.description" );
      }

    };
    manager.register( DriverStyleSheet.class, mongoDbConnectionStyle );
  }

}
