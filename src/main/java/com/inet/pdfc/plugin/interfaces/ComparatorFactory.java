package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;

import java.util.Locale;

/**
 * Factory for configurable comparator types.
 *
 * @see AbstractComparator
 */
@InternalApi
public interface ComparatorFactory extends NamedExtension {

  /**
   * Create the {@link AbstractComparator} configured in the profile.
   * 
   * @param profile which configures the {@link AbstractComparator}(s).
   * @return the created {@link AbstractComparator}
   * @throws PdfcException if no comparator is registered for the configured key
   */
  static AbstractComparator create( IProfile profile ) throws PdfcException
  {
    // The comparator name comes from the CONTINUOUS_COMPARE profile entry, trimmed so stray
    // whitespace still matches a registered name.
    String comparatornName = profile.getString( PDFCProperty.CONTINUOUS_COMPARE.name() ).trim();
    try
    {
      ServerPluginManager pm = ServerPluginManager.getInstance();
      // Passing false here differs from the runner lookup; a missing name surfaces as
      // IllegalStateException, caught below.
      return pm.getSingleInstanceByName( ComparatorFactory.class, comparatornName, false ).createComparator( profile );
    }
    catch( IllegalStateException e )
    {
      String is = "Comparator for key '" + comparatornName + "'";
      // The unresolved lookup becomes a savedValueNoLongerExists error naming the key, so a
      // profile pointing at an unregistered comparator gets a checked PdfcException.
      throw PdfcException.create( PdfcErrorCode.savedValueNoLongerExists, e, is );
    }
  }

  /**
   * The technical name for configuration.
   *
   * @return the technical name of this comparator type
   */
  public String getExtensionName();

  /**
   * Get the displayname of the configured comparator.
   * 
   * @param locale for which the displayname has to match.
   * @return the displayname which are shown in the UI.
   */
  public String getDisplayName( Locale locale );

  /**
   * Create a comparator with the parameters from the profile.
   *
   * @param profile which configures the {@link AbstractComparator}.
   * @return the created {@link AbstractComparator}
   */
  public AbstractComparator createComparator( IProfile profile );
}
