package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal helper class for parsing and validating email addresses.
 */
@InternalApi
public interface EmailAddressHelper
{
  @Nonnull
  static EmailAddressHelper get()
  {
    // The first call resolves the instance and caches it in a static field, so later calls skip
    // the plugin lookup. The check and the store are not synchronized, which means two threads can
    // each resolve an instance at once; whichever stores last is the one kept.
    EmailAddressHelper instance = EmailAddressHelperFallback.instance;
    if( instance == null )
    {
      // A plugin-provided implementation is preferred. The fallback is only used when no plugin
      // registers one.
      instance = ServerPluginManager.getInstance().getOptionalInstance( EmailAddressHelper.class );
      if( instance == null )
      {
        // The fallback accepts every string as valid, so without a plugin no address is ever
        // rejected.
        instance = new EmailAddressHelperFallback();
      }
      EmailAddressHelperFallback.instance = instance;
    }

    return instance;
  }

  /**
   * Checks the availability for the given account. The default implementation returns false.
   *
   * @param accountID the account identifier
   * @return true if available
   */
  default boolean isAvailable( @Nonnull GUID accountID )
  {
    // Implementations that know about availability must override this; the default answers false
    // for every account.
    return false;
  }

  /**
   * Returns first of the Email address from the value string. If no valid address is found, return null.
   * String delimited by commas or semicolons will be treated as separate addresses.
   *
   * @param value semicolon / comma delimited list of email addresses
   * @return the first Email address from the value string, or null if there is no valid address
   */
  default String getFirstEmailAddress( String value )
  {
    // Null, empty or all-invalid input gives an empty list, so this returns null rather than
    // throwing.
    List<String> list = getValidEmailAddressesFrom( value );
    if( list.isEmpty() )
    {
      return null;
    }
    else
    {
      return list.get( 0 );
    }
  }

  /**
   * Returns the Email addresses from the value string. String delimited by commas or semicolons will be treated as separate
   * addresses. The addresses will be validated by this method.
   *
   * @param value the value to extract Email addresses from
   * @return Email addresses
   */
  default List<String> getValidEmailAddressesFrom( String value )
  {
    // Order of the input is kept, and duplicates are not removed. For example "a@x; b@y,a@x"
    // yields three entries.
    return tokenizeAddresses( value ).stream().filter( s -> testEmailAddressString( s ) ).collect( Collectors.toList() );
  }

  /**
   * Returns the Email addresses from the value string, that are not valid. String delimited by commas or semicolons
   * will be treated as separate addresses. The addresses will be validated by this method.
   *
   * @param value the value to extract Email addresses from
   * @return Invalid Email addresses
   */
  default List<String> getInvalidEmailAddressesFrom( String value )
  {
    // Each token is tested the same way as in getValidEmailAddressesFrom, so together the two
    // methods partition the tokens.
    return tokenizeAddresses( value ).stream().filter( s -> !testEmailAddressString( s ) ).collect( Collectors.toList() );
  }

  /**
   * Throws a FieldValidationException, if the the Email address from the value string was invalid.
   * String delimited by commas or semicolons will be treated as separate
   * addresses. The addresses will be validated by this method.
   *
   * @param value the value to extract Email addresses from
   * @throws FieldValidationException containing all invalid addresses.
   */
  default void throwIfContainsInvalidEmailAddresses( String value )
  {
    List<String> invalidEmailAddresses = getInvalidEmailAddressesFrom( value );
    if( !invalidEmailAddresses.isEmpty() )
    {
      // Example: invalid tokens "foo" and "bar" produce the message argument "foo, bar".
      String invalidMails = invalidEmailAddresses.stream().collect( Collectors.joining( ", " ) );
      throw new FieldValidationException(
          UsersAndGroups.MSG.getMsg( "fieldvalidation.invalidemailaddresses", invalidMails ) );
    }
  }

  /**
   * Returns the email addresses from the provided value string as a single string delimited by semicolons or by the default
   * value of the field, if the value string does not contain any valid email addresses. If provided value string isn't valid,
   * then it will be logged; the entry ID should be specified in the respective log message.
   *
   * @param field the User or Group field whose valid value is retrieved from the string or the fall-back one
   * @param value the String to retrieve valid value from
   * @param lengthLimit the maximal length of the value string (in number of characters)
   * @param entryID the ID of the User or Group entry that has defined the value; null in a case of validating default value
   * @return the String being a part of the supplied value string, or the default field value, both being a valid Email address string
   */
  default String getValidOrDefaultValue( Field<String> field, String value, int lengthLimit, @Nullable GUID entryID )
  {
    Runnable logDefaultValueUsage = () -> {
      String message;
      if( entryID != null )
      {
        message = String.format(
            "Value \"%s\" of the field \"%s\" defined for entry with ID \"%s\" does not include valid email address. Default value will be used instead.",
            value, field.getKey(), entryID );
      }
      else
      {
        message = String.format(
            "Value \"%s\" of the field \"%s\" does not include valid email address. Default value will be used instead.",
            value, field.getKey() );
      }
      UsersAndGroups.LOGGER.warn( message );
    };

    Runnable logPartialValueUsage = () -> {
      String message;
      if( entryID != null )
      {
        message = String.format(
            "Value of the field \"%s\" defined for entry with ID \"%s\" includes at least one invalid email address, which will be ignored.",
            field.getKey(), entryID );
      }
      else
      {
        message = String.format(
            "Value of the field \"%s\" includes at least one invalid email address, which will be ignored.", field.getKey() );
      }
      UsersAndGroups.LOGGER.warn( message );
    };

    Consumer<String> logShortenedValueUsage = shortenedValue -> {
      String message;
      if( entryID != null )
      {
        message = String.format(
            "Value of the field \"%s\" defined for entry with ID \"%s\" is too long. Shortened value \"%s\" will be used instead.",
            field.getKey(), entryID, shortenedValue );
      }
      else
      {
        message = String.format(
            "Value of the field \"%s\" is too long. Shortened value \"%s\" will be used instead.", field.getKey(), shortenedValue );
      }
      UsersAndGroups.LOGGER.warn( message );
    };

    List<String> addresses = tokenizeAddresses( value );
    // Null or separator-only input, such as " ; , ", returns an empty string, not the field
    // default.
    if( addresses.isEmpty() )
    {
      // no addresses given: empty value
      return "";
    }
    final List<String> validAddresses = new ArrayList<>();
    final List<String> invalidAddresses = new ArrayList<>();
    for( String address : addresses )
    {
      if( testEmailAddressString( address ) )
      {
        validAddresses.add( address );
      }
      else
      {
        invalidAddresses.add( address );
      }
    }

    if( !invalidAddresses.isEmpty() )
    {
      if( validAddresses.isEmpty() )
      {
        // The default is used only when every token is invalid. A mix of valid and invalid tokens
        // keeps the valid ones.
        logDefaultValueUsage.run();
        return field.getDefaultValue();
      }
      else
      {
        logPartialValueUsage.run();
      }
    }

    // The output always uses ";" even if the input used commas. For example "a@x, b@y" becomes
    // "a@x;b@y".
    String separator = ";";
    StringBuilder sb = new StringBuilder();
    for( String mail : validAddresses )
    {
      // The separator length is counted even for the first address, so the first one must fit in
      // lengthLimit minus 1. Example: with limit 10, "a@x" plus "b@y" gives 3+1+3=7 and fits;
      // adding "c@zz" gives 7+1+4=12, so it stops at "a@x;b@y".
      if( sb.length() + separator.length() + mail.length() > lengthLimit )
      {
        // Later addresses are dropped whole, never cut mid-address. If the first address alone is
        // too long, the result is an empty string.
        logShortenedValueUsage.accept( sb.toString() );
        break;
      }

      if( sb.length() > 0 )
      {
        sb.append( separator );
      }
      sb.append( mail );
    }
    return sb.toString();
  }

  /**
   * Both ';' and ',' split tokens. Surrounding whitespace is trimmed, and empty tokens from
   * repeated separators are skipped. Commas inside a display name such as "Doe, J <j@x>" are split
   * as well.
   */
  private static List<String> tokenizeAddresses( String value )
  {
    List<String> result = new ArrayList<>();
    if( value == null )
    {
      return result;
    }

    StringTokenizer tokenizer = new StringTokenizer( value, ";," );
    while( tokenizer.hasMoreTokens() )
    {
      String token = tokenizer.nextToken().trim();
      if( !token.isEmpty() )
      {
        result.add( token );
      }
    }
    return result;
  }

  /**
   * Converts given list of email addresses into a single email address string
   *
   * @param emailAddresses the addresses to convert
   * @param filterOutInvalidEntries whether or not invalid address should be filtered out
   * @return email address string
   */
  default String convertEmailAddressesToString( List<String> emailAddresses, boolean filterOutInvalidEntries )
  {
    // A null list yields an empty string, and an empty list yields one as well.
    if( emailAddresses == null )
    {
      return "";
    }

    Stream<String> stream = emailAddresses.stream();
    if( filterOutInvalidEntries )
    {
      // When filtering is off, entries are joined as given without any check.
      stream = stream.filter( s -> testEmailAddressString( s ) );
    }
    return stream.collect( Collectors.joining( ";" ) );
  }

  /**
   * Tests an email address string for validity
   *
   * @param in the email address string to validate
   * @return true if valid
   */
  boolean testEmailAddressString( String in );

  /**
   * Validates that a string is a valid single email address.
   *
   * @param in the email address string to validate
   * @throws Exception if the address is not a valid single email address
   */
  void vaildateSingleAddress( String in ) throws Exception;

  /**
   * Returns the text before the last '<' as the alias, for example "Jane <j@x>" gives "Jane". It
   * returns null if the input fails validation or has no angle-bracket pair.
   */
  default String extractAlias( String addr )
  {
    if( !testEmailAddressString( addr ) )
    {
      return null;
    }

    // lastIndexOf is used so that a '<' inside the alias does not split it.
    int indexOfOpen = addr.lastIndexOf( '<' );
    int indexOfClose = addr.lastIndexOf( '>' );
    if( indexOfOpen > -1 && indexOfClose > indexOfOpen )
    {
      return addr.substring( 0, indexOfOpen ).trim();
    }

    return null;
  }

  /**
   * For the "Name <addr>" form, the bracketed part must pass validation on its own, or null is
   * returned. Without brackets, the whole trimmed input is returned.
   */
  default String extractEmailAddress( String addr )
  {
    if( !testEmailAddressString( addr ) )
    {
      return null;
    }

    int indexOfOpen = addr.lastIndexOf( '<' );
    int indexOfClose = addr.lastIndexOf( '>' );
    if( indexOfOpen > -1 && indexOfClose > indexOfOpen )
    {
      String address = addr.substring( indexOfOpen + 1, indexOfClose ).trim();
      if( testEmailAddressString( address ) )
      {
        return address;
      }
      else
      {
        return null;
      }
    }

    return addr.trim();
  }

  /**
   * Default implementation of the {@link EmailAddressHelper} interface that assumes everything will be fine
   */
  class EmailAddressHelperFallback implements EmailAddressHelper
  {
    /**
     * This field serves as the cache for EmailAddressHelper.get(), whether the cached value is a
     * plugin instance or this fallback.
     */
    private static EmailAddressHelper instance;

    @Override
    public boolean testEmailAddressString( String in )
    {
      return true;
    }

    @Override
    public void vaildateSingleAddress( String in )
    {
      // nothing to do
    }
  }
}
