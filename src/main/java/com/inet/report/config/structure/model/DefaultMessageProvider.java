package com.inet.report.config.structure.model;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides the access to a {@link String} message. The message ID allows to use message pattern.
 */
@Deprecated
@InternalApi
public class DefaultMessageProvider implements MessageProvider {

  private final String resourceBundleName;

  /**
   * Turns off the default-locale fallback, so a lookup goes from the requested locale straight to
   * the base bundle.
   */
  private DefaultMessageProviderControl control = new DefaultMessageProviderControl();

  private final ClassLoader classLoader;

  /**
   * Create a new {@link DefaultMessageProvider}
   *
   * @param resourceBundleName the name of the resource bundle that is the base for this
   *          {@link DefaultMessageProvider}
   * @deprecated use {@link #DefaultMessageProvider(String, ClassLoader)}
   */
  @Deprecated
  public DefaultMessageProvider( String resourceBundleName ) {
    this( resourceBundleName, LoaderUtils.getUpdateableClassLoader() );
  }

  /**
   * Create a new {@link DefaultMessageProvider}
   *
   * @param resourceBundleName the name of the resource bundle that is the base for this
   *          {@link DefaultMessageProvider}
   * @param classLoader the {@link ClassLoader} to load resources.
   */
  public DefaultMessageProvider( String resourceBundleName, ClassLoader classLoader ) {
    // A null name is rejected here, and an unknown name makes the getBundle check below throw
    // MissingResourceException, so a provider never exists without its bundle.
    if( resourceBundleName == null ) {
      throw new IllegalArgumentException( "resourceBundleName cannot be null!" );
    }
    this.resourceBundleName = resourceBundleName;
    this.classLoader = classLoader;
    // check resourceBundleName;
    ResourceBundle.getBundle( getResourceBundleName(), Locale.getDefault(), classLoader, control );
  }

  /**
   * @see MessageProvider#getMessage(String, Locale, Object...)
   */
  @Override
  public String getMessage( String key, Locale locale, Object... args ) {
    // A null key returns null, so MsgAdmin moves on to the next provider.
    if( key == null ) {
      return null;
    }
    if( locale == null ) {
      locale = Locale.getDefault();
    }
    return findMessage( key, ResourceBundle.getBundle( getResourceBundleName(), locale, classLoader, control ), args );
  }

  /**
   * @see MessageProvider#getMessage(String, Locale, ResourceBundle.Control, Object...)
   */
  @Override
  public String getMessage( String key, Locale locale, ResourceBundle.Control control, Object... args ) {
    if( key == null ) {
      return null;
    }
    if( locale == null ) {
      locale = Locale.getDefault();
    }
    // The control parameter shadows the field, so here the caller's control decides the fallback,
    // not DefaultMessageProviderControl.
    return findMessage( key, ResourceBundle.getBundle( getResourceBundleName(), locale, classLoader, control ), args );
  }

  /**
   * Find the message and parse the message pattern
   *
   * @param key the key of the message in the resource
   * @param resource the resource bundle that is used to search
   * @param args the arguments to place into the message
   * @return the message from the resource with the placed arguments or null
   */
  private String findMessage( String key, ResourceBundle resource, Object... args ) {
    if( resource == null ) {
      return null;
    }
    String message = null;
    try {
      // A missing key returns null instead of throwing, so MsgAdmin can ask the next provider.
      message = resource.getString( key );
    } catch( MissingResourceException e ) { // key not found
      return null;
    }
    try {
      // Formatting runs even without args, so a literal single quote in a bundle text must be
      // written as two.
      return MessageFormat.format( message, args );
    } catch( IllegalArgumentException iae ) {
      BaseUtils.warning( iae );
      // A malformed pattern is logged and answered with a non-null text, which ends the provider
      // search in MsgAdmin.
      return getResourceBundleName() + ":" + key + " is erroneous.";
    }
  }

  /**
   * @return the resourceBundleName
   */
  public String getResourceBundleName() {
    return resourceBundleName;
  }

  /**
   * This control to find the messages doesn't fallback to the platform default locale, if not match is found.
   *
   */
  public static class DefaultMessageProviderControl extends ResourceBundle.Control {

    @Override
    public Locale getFallbackLocale( String baseName, Locale locale ) {
      return null;
    }
  }
}
