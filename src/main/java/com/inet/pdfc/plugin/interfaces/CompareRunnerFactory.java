package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * a factory to create a {@link CompareRunner}
 *
 */
@InternalApi
public interface CompareRunnerFactory extends NamedExtension {

  /**
   * The configuration key to select the {@link CompareRunnerFactory}.
   */
  ConfigKey RUNNERFACTORY_KEY = new ConfigKey("runnerfactory", "pooled", String.class);

  /**
   * The configuration for the {@link CompareRunnerFactory}.
   */
  ConfigValue<String> RUNNERFACTORY = new ConfigValue<>(RUNNERFACTORY_KEY);

  /**
   * Create the {@link CompareRunner}, which are configured in the server settings.
   * 
   * @return the created {@link CompareRunner}.
   */
  public static CompareRunner createRunner()
  {
    // The runner factory name comes from server configuration, defaulting to "pooled".
    String runnerFactoryName = RUNNERFACTORY.get();
    ServerPluginManager pm = ServerPluginManager.getInstance();
    // Unlike ComparatorFactory.create, this passes true and catches nothing, so lookup failures
    // propagate unchecked.
    CompareRunnerFactory fac = pm.getSingleInstanceByName( CompareRunnerFactory.class, runnerFactoryName, true );
    return fac.createInstance();
  }

  /**
   * Create a {@link CompareRunnerFactory}, which are configured in the server settings.
   * 
   * @return the created {@link CompareRunnerFactory}.
   */
  public static CompareRunnerFactory createFactory()
  {
    // Same lookup as createRunner, but returns the factory so callers can create several runners
    // from it.
    String runnerFactoryName = RUNNERFACTORY.get();
    ServerPluginManager pm = ServerPluginManager.getInstance();
    return pm.getSingleInstanceByName( CompareRunnerFactory.class, runnerFactoryName, true );
  }

  /**
   * Create a {@link CompareRunner} with this factory.
   * 
   * @return the created {@link CompareRunner}.
   */
  public @Nonnull CompareRunner createInstance();

  @Override
  public @Nonnull String getExtensionName();
}
