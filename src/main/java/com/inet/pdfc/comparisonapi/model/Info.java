/*
 * Collects a user's usage against the server's contingent limits together with the user's
 * visibility and color settings, and renders them as an HTML report. The constructor resolves the
 * display name, copies used counts from the UserContingent, reads limits from ContingentManager,
 * and builds one Coloring per available color setting and one Visibility per remaining visibility
 * setting, both sorted by name. toHTML prints a general table and then the two setting lists
 * through OutputElementList, with getValue showing a limit of 0 as unlimited.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Representation for information about the user's usage limits and settings
 *
 */
@JsonData
public class Info extends DefaultOutputElement
{

  private String username;

  private int comparisons;

  private int maxcomparisons;

  /**
   * Used disk space in whole megabytes, divided down from the contingent's value in the
   * constructor.
   */
  private long space;

  /**
   * Limit read from CONTIGENT_HDD and printed with an MB suffix; 0 is shown as unlimited.
   */
  private long maxspace;

  private int maxpagesperdocument;

  private int profiles;

  /**
   * Holds only visibility settings that are not also color settings, since those go to
   * colorsettings.
   */
  private final List<Visibility> visiblesettings = new ArrayList<>();

  private final List<Coloring> colorsettings = new ArrayList<>();

  /**
   * Serialization constructor
   */
  public Info()
  {

  }

  /**
   * Creates an Info instance with the given user contingent, profile count, and settings
   *
   * @param usage the user contingent containing usage information
   * @param profilesamount the number of profiles the user has
   * @param user_settings the user's settings
   */
  public Info( @Nonnull UserContingent usage, int profilesamount, Settings user_settings )
  {
    // An unknown user ID gives the placeholder <undefined> as the name instead of failing.
    UserAccount userinfo = UserManager.getInstance().getUserAccount( usage.getUserID() );
    this.username = userinfo != null ? userinfo.getDisplayName() : "<undefined>";
    this.comparisons = usage.getUsedComparison();
    this.maxcomparisons = ContingentManager.CONTIGENT_COMPARISIONPERUSER.get();
    // Integer division truncates, so 3,500,000 gives 3 MB.
    this.space = usage.getUsedHardDiskSpace() / (1024 * 1024);
    this.maxspace = ContingentManager.CONTIGENT_HDD.get();
    this.maxpagesperdocument = ContingentManager.CONTIGENT_NUMOFPAGES.get();
    this.profiles = profilesamount;
    // A new list is built so that sorting leaves the collection returned by SettingUtil untouched.
    List<ColorSetting> colorsettings = new ArrayList<>( SettingUtil.getAvailableColorSetting() );
    // Sorting by name puts the color rows in alphabetical order of the setting names.
    colorsettings.sort( Comparator.comparing( VisibilitySetting::name ) );
    for( ColorSetting colorsetting : colorsettings )
    {
      this.colorsettings.add( new Coloring( colorsetting, user_settings ) );
    }
    List<VisibilitySetting> visibilitysettings = new ArrayList<>( SettingUtil.getAvailableVisibilitySetting() );
    // Removing the color settings keeps each setting in exactly one of the two tables.
    visibilitysettings.removeAll( colorsettings );
    visibilitysettings.sort( Comparator.comparing( VisibilitySetting::name ) );
    for( VisibilitySetting visibilitysetting : visibilitysettings )
    {
      this.visiblesettings.add( new Visibility( visibilitysetting, user_settings ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // The user name is HTML-encoded with null replaced by empty, the numbers are printed directly,
    // and the three limits pass through getValue.
    return "<h1>" + ComparisonAPIPlugin.MSG.getMsg( "html.info.head.general" ) + "</h1>" + "\n" + "<table border=\"1\">" + //
        "<tr><td>" + StringFunctions.encodeHTML( ComparisonAPIPlugin.MSG.getMsg( "info.username" ), false ) + "</td><td>" + StringFunctions.encodeHTML( this.username == null ? "" : this.username, false ) + "</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.numofcomparing" ) + "</td><td>" + this.comparisons + "</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.maxnumofcomparing" ) + "</td><td>" + this.getValue( this.maxcomparisons ) + "</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.usedspace" ) + "</td><td>" + this.space + " MB</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.maxusedspace" ) + "</td><td>" + this.getValue( this.maxspace ) + " MB</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.maxnumofsites" ) + "</td><td>" + this.getValue( this.maxpagesperdocument ) + "</td></tr>" + //
        "<tr><td>" + ComparisonAPIPlugin.MSG.getMsg( "info.numofconfiguration" ) + "</td><td>" + this.profiles + "</td></tr>" + //
        "</table>" + "\n" + "<h1>" + ComparisonAPIPlugin.MSG.getMsg( "html.info.head.setting" ) + "</h1>" + "\n" + "<h2>"
        + ComparisonAPIPlugin.MSG.getMsg( "html.info.head.visibilitysetting" ) + "</h2>" + new OutputElementList<>( this.visiblesettings ).toHTML() + "<h2>"
        + ComparisonAPIPlugin.MSG.getMsg( "html.info.head.colorsetting" ) + "</h2>" + new OutputElementList<>( this.colorsettings ).toHTML();
  }

  private String getValue( long num )
  {
    // A limit of 0 prints the unlimited message, while 500 prints "500".
    return num == 0 ? ComparisonAPIPlugin.MSG.getMsg( "html.unlimited" ) : num + "";
  }
}
