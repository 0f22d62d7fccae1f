package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.model.DrawableElement;
import com.inet.plugin.NamedExtension;

import java.awt.Dimension;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A pluggable step that finds tables on one page; each builder can be switched on or off per
 * profile or user selection.
 */
@InternalApi
public interface TableModelBuilder extends NamedExtension
{
  /**
   * The profile configuration property.
   */
  @Nonnull
  ConfigKey getConfigKey();

  /**
   * Specifies, if this table builder is active. By default return the state specified by {@link #isActiveInConfig()}.
   * 
   * @param config the profile config containing the settings
   * @return true, if the builder needs to be executed
   */
  default boolean isActive(@Nonnull IProfile config)
  {
    // Profile settings are ignored by default, so the result depends only on the user selection
    // held by the builder itself.
    return isActiveInConfig();
  }

  /**
   * Specifies, if the table builder is user selected to be active.<br>
   * Default return true.
   * 
   * @return true, if the builder should be executed
   */
  default boolean isActiveInConfig()
  {
    return true;
  }

  /**
   * Specifies, if the builder is necessary to be used in extraction process.
   * 
   * @return true, if the builder is needed for the extraction process, otherwise false
   */
  default boolean isAlwaysActive()
  {
    return false;
  }

  /**
   * Sets the user selected active value.<br>
   * Default does nothing.
   * 
   * @param active true, if this builder is user selected to be executed
   */
  default void setActiveInConfig( boolean active )
  {
  }

  /**
   * @return the display name of this extraction process, never null.
   */
  default String getDisplayName()
  {
    // The message key is built from the extension name, so renaming the extension also requires a
    // matching "pdfc.table.<name>.name" entry.
    return BaselineTablePlugin.MSG.getMsg( "pdfc.table." + getExtensionName() + ".name" );
  }

  /**
   * @return the status of this builder or null
   */
  default @Nullable String getStatus()
  {
    return null;
  }

  /**
   * Build tables for one specific page.
   * 
   * @param pageIndex the page index of the current page
   * @param strict true, if the strict mode was active
   * @param elements all page data
   * @param pageSize the current page size
   * @return list of newly tables or <code>null</code>
   */
  @Nullable List<@Nonnull ScanTable> buildTableModels( int pageIndex, boolean strict, @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Dimension pageSize );
}
