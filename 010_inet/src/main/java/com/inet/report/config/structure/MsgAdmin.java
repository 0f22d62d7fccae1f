package com.inet.report.config.structure;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.report.config.structure.model.DefaultMessageProvider;
import com.inet.report.config.structure.model.MessageProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class consolidate the messages from the common configuration classes.
 */
@Deprecated
@InternalApi
public class MsgAdmin {

  /**
   * The message providers that will be asked for a given message
   */
  private List<MessageProvider> messageProviders = new ArrayList<MessageProvider>( 8 );

  /**
   * Instance of {@link MsgAdmin}, we use singleton here.
   */
  private static MsgAdmin instance = null;

  /**
   * Construct a new {@link MsgAdmin} instance and adds the core {@link MessageProvider}s to the instance.
   */
  MsgAdmin() {
    // All four core bundles are loaded with this class's own loader. Each DefaultMessageProvider
    // constructor loads its bundle at once, so a missing bundle makes this constructor, and with
    // it getInstance, throw.
    ClassLoader loader = getClass().getClassLoader();
    // Order matters: providers are asked in insertion order and the first non-null answer wins, so
    // a key found in ConfigMessages hides the same key in the bundles added below.
    addProvider( new DefaultMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessages", loader ) );
    addProvider( new DefaultMessageProvider( "com.inet.report.config.structure.i18n.ConfigMessagesTooltips", loader ) );
    addProvider( new DefaultMessageProvider( "com.inet.report.config.structure.i18n.ConfigClientMessages", loader ) );
    addProvider( new DefaultMessageProvider( "com.inet.report.config.structure.i18n.ConfigServerMessages", loader ) );
  }

  /**
   * Search for the given identifier (key) as message identifier in the given locale.
   *
   * @param sID An identifier that is requested as message
   * @param locale The {@link Locale} of the message
   * @param args Arguments that can be parameterized into the message
   * @return the message, or "$sID$" when no message was found
   */
  public synchronized String getMsg( String sID, Locale locale, Object... args ) {
    String reinr = null;
    // Stops at the first provider that returns non-null. A provider that answers with an error
    // text instead of null also ends the search.
    for( MessageProvider mp : messageProviders ) {
      reinr = mp.getMessage( sID, locale, args );
      if( reinr != null ) {
        return reinr;
      }
    }
    // A missing key is marked rather than failing, e.g. key "unit.mm" yields "$unit.mm$".
    return "$" + sID + "$";
  }

  /**
   * Search for the given identifier (key) as message identifier in the given locale.
   *
   * @param sID An identifier that is requested as message
   * @param locale The {@link Locale} of the message
   * @param control ResourceBundle.Control
   * @param args Arguments that can be parameterized into the message
   * @return the message, or "$sID$" when no message was found
   */
  public synchronized String getMsg( String sID, Locale locale, ResourceBundle.Control control, Object... args ) {
    String reinr = null;
    for( MessageProvider mp : messageProviders ) {
      // The given control is passed to every provider and replaces that provider's own control for
      // this lookup.
      reinr = mp.getMessage( sID, locale, control, args );
      if( reinr != null ) {
        return reinr;
      }
    }
    return "$" + sID + "$";
  }

  /**
   * Search for the given identifier (key) as message identifier. This method will use the default locale
   *
   * @param sID An identifier that is requested as message
   * @param args Arguments that can be parameterized into the message
   * @return the message, or "$sID$" when no message was found
   */
  public synchronized String getMsg( String sID, Object... args ) {
    String reinr = null;
    for( MessageProvider mp : messageProviders ) {
      // The JVM default locale is read again for each provider, not fixed at the start of the
      // lookup.
      reinr = mp.getMessage( sID, Locale.getDefault(), args );
      if( reinr != null ) {
        return reinr;
      }
    }
    return "$" + sID + "$";
  }

  /**
   * Add the {@link MessageProvider} to the list of active providers. Dont add the {@link MessageProvider} multiple
   * times.
   *
   * @param mp The {@link MessageProvider}
   */
  @Deprecated
  public synchronized void addProvider( MessageProvider mp ) {
    if( mp == null ) {
      throw new NullPointerException( "MessageProvider cannot be null!" );
    }
    // There is no duplicate check; a provider added twice is asked twice, and removeProvider drops
    // only one occurrence.
    messageProviders.add( mp );
  }

  /**
   * Remove the given {@link MessageProvider} from the list
   *
   * @param mp The {@link MessageProvider} to remove
   */
  public synchronized void removeProvider( MessageProvider mp ) {
    if( mp == null ) {
      throw new NullPointerException( "MessageProvider cannot be null!" );
    }
    messageProviders.remove( mp );
  }

  /**
   * Get the singleton {@link MsgAdmin} instance.
   * @return the singleton {@link MsgAdmin} instance.
   */
  @Deprecated
  public static synchronized MsgAdmin getInstance() {
    // Created lazily; the class-level lock of this synchronized static method lets only one
    // instance be built.
    if( instance == null ) {
      instance = new MsgAdmin();
    }
    return instance;
  }

  /**
   * Looks for a message in the default locale.
   *
   * @param sID the id of the message or tooltip
   * @param args optional args for the message
   * @return a message or the message id marked as missing with $key$
   */
  public static String getMsgSL( String sID, Object... args ) {
    return getInstance().getMsg( sID, args );
  }

  /**
   * Looks for a message in the locale of the current thread's client.
   *
   * @param sID the id of the message or tooltip
   * @param args optional args for the message
   * @return a message or the message id marked as missing with $key$
   */
  public static String getMsgCL( String sID, Object... args ) {
    return getInstance().getMsg( sID, ClientLocale.getThreadLocale(), args );
  }

  /**
   * Use if you want to specify a Locale before getting the message for.
   *
   * @param sID the id of the message or tooltip
   * @param locale the locale used for finding the message
   * @param args optional args for the message
   * @return a message or the message id marked as missing with $key$
   */
  public static String getMsgPL( String sID, Locale locale, Object... args ) {
    return getInstance().getMsg( sID, locale, args );
  }
}
