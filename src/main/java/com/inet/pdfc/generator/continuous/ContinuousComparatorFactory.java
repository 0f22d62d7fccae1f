/*
 * Exposes the continuous comparison as a comparator plugin: it reports the fixed preference name
 * and creates a new ContinuousComparator for each given profile.
 */
package com.inet.pdfc.generator.continuous;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;

import java.util.Locale;

/**
 * Factory of the ContinuousComparator.
 */
@InternalApi
public class ContinuousComparatorFactory implements ComparatorFactory
{
  /**
   * The name of the comparator in the preferences.
   */
  public static final String NAME = "CONTINUOUS";

  @Override
  public String getExtensionName()
  {
    return NAME;
  }

  @Override
  public String getDisplayName(Locale userLocale)
  {
    // The display name comes from the message resources for the user's locale.
    return Msg.getMsg("comparator.continouos", userLocale);
  }

  @Override
  public AbstractComparator createComparator(IProfile config)
  {
    return new ContinuousComparator(config);
  }
}
