/*
 * Describes one connection setting of the MongoDB data source for the configuration GUI, placed in
 * the basic group, with its label and help text looked up in the plugin's messages by property
 * name.
 */
package com.inet.report.mongodb;

import com.inet.report.config.datasource.widget.DriverProperty;

import javax.annotation.Nonnull;

public class MongoDbDriverProperty extends DriverProperty 
{
  public MongoDbDriverProperty(String name, int type, String defaultValue)
  {
    super(name, "driver.group.basic", type, defaultValue, null);
  }
  
  /**
   * An empty string, this should not shown in the gui.
   */
  @Override
  public @Nonnull String getGroupDisplayName()
  {
    return "";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getDisplayName()
  {
    // For the property "uri" the key is "uri.name"; getHelp below uses "uri.help" the same way.
    return MongoDbServerPlugin.messages.getMsg(getName() + ".name");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull String getHelp()
  {
    return MongoDbServerPlugin.messages.getMsg(getName() + ".help");
  }
}
