/*
 * Registers one invisible-elements filter class with the plugin manager under the shared name
 * INVISIBLEELEMENTS, both as a sort filter and as a result filter, plus a visualization entry
 * drawn with the filter's OUTLINE color. The clipping property declared here is handed to the sort
 * filter factory, and InvisibleObjectsFilter reads it in setProfile. A profile UI extension is
 * added only when the web GUI plugin is present. init, reset and restart do nothing.
 */
package com.inet.pdfc.filter.invisibleelements;

import com.inet.config.ConfigKey;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.invisibleelements.profile.InvisibleElementsProfileUI;
import com.inet.pdfc.generator.filter.IFilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.generator.resultfilter.ResultFilterFactoryBase;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import java.util.Arrays;
import java.util.List;

@PluginInfo(id = "filter.invisibleelements", version = "26.10.199",
    dependencies = "pdfc", optionalDependencies = "pdfcserver;help",
    group = "pdfc.filter;comparisons",
    icon = "com/inet/pdfc/filter/invisibleelements/structure/invisibleelements_48.png")
public class InvisibleElementsPlugin implements ServerPlugin
{
  /**
   * Whether the InvisibleElementsFilter should apply clipping to the real clip or the minimal bounds of each element
   */
  public static final PDFCProperty<Boolean> PROP_COMPUTE_CLIPPING = new PDFCProperty<>("COMPUTE_CLIPPING", false);

  /**
   * Config key to enable computing the clipping of elements in the InvisibleElementsFilter; disabled by default.
   */
  public static final ConfigKey INVISIBLE_ELEMENTS_CLIPPING = new ConfigKey("pdfc.filter.invisible_elements_filter.clipping",
                                                                            Boolean.FALSE.toString(), Boolean.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerHelp( HelpProviderContainer helpProviderContainer )
  {
    helpProviderContainer.add( new HelpProviderImpl( "comparison", 2540, (Permission)null )
    {
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    // All three registrations must use this same name so they refer to one filter; getPrioFromName
    // also derives the sort priority from it.
    final String sortFilter = "INVISIBLEELEMENTS";

    // The same fixed-size flag list is passed to both the sort and the result filter factory.
    final List<IFilterFactory.FLAG> filterFlags = Arrays.asList( IFilterFactory.FLAG.isDefault );
    // PROP_COMPUTE_CLIPPING is the only property passed here. When the profile sets it to true,
    // InvisibleObjectsFilter hands the page to ClippingElementFilter instead of its own visibility
    // checks.
    spm.register( ISortFilterFactory.class, new SortFilterFactoryBase( sortFilter, InvisibleObjectsFilter.class,
                                                                       SortFilterFactoryBase.getPrioFromName( sortFilter ), filterFlags,
                                                                       new PDFCProperty[]{ PROP_COMPUTE_CLIPPING } ) );
    spm.register( IResultFilterFactory.class, new ResultFilterFactoryBase( sortFilter, InvisibleObjectsFilter.class, filterFlags ) );
    spm.register( SortFilterVisualization.class,
                  new SortFilterVisualization( sortFilter, InvisibleObjectsFilter.OUTLINE, getClass() ) );

    // Without comparison.webgui no profile UI extension is registered, but the filters above are
    // registered either way.
    if( spm.isPluginLoaded( "comparison.webgui" ) )
    {
      spm.register( ProfileUIBuilderExtension.class, new InvisibleElementsProfileUI() );
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServerPluginManager spm )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
  }
}
