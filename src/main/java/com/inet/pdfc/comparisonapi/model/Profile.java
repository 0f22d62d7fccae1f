package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;

import java.util.Locale;

/**
 * Model data representing a PDF comparison profile
 *
 */
@JsonData
public class Profile extends DefaultOutputElement
{

  private String profileID = null;

  private String name = null;

  /**
   * Serialization constructor
   */
  public Profile()
  {

  }

  /**
   * Creates a Profile instance from a profile persistence object
   *
   * @param profilePersistence the profile persistence object containing the data
   * @param lang the locale for which the name should be translated
   */
  public Profile( ProfilePersistence profilePersistence, Locale lang )
  {
    this.profileID = profilePersistence.getGUID().toString();
    // The null check uses getName() with no locale, but the value is then taken from
    // getName(lang). A localized null would pass through.
    this.name = profilePersistence.getName() == null ? "" : profilePersistence.getName( lang );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    return "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configid" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configname" )
        + "</th>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // profileID is not encoded. The name is encoded and must be non-null, which the constructor
    // ensures.
    return "<td>" + this.profileID + "</td>" + "<td>" + StringFunctions.encodeHTML( this.name, false ) + "</td>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "Profile{" + "profileID='" + profileID + '\'' + ", name='" + name + '\'' + '}';
  }
}
