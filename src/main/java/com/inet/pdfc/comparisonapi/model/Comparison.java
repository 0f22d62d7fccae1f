/*
 * Builds a flat, serializable view of one stored PDF comparison from its persistence object and
 * the requesting user, then renders it as an HTML table row. The constructor reads title,
 * timestamps and state from the comparison's metadata and state objects, takes file names from the
 * two stored documents, resolves the profile name through the user's profile store, and parses the
 * stored difference count. htmlHead gives ten column headings and toHTML ten cells, with text
 * fields HTML-encoded and nulls shown as empty.
 */
package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Representation of a PDF comparison model data
 *
 */
@JsonData
@Schema(description = "Model data representing a PDF comparison")
public class Comparison extends DefaultOutputElement
{

  @Schema(description = "Unique identifier of the comparison", required = true)
  private String guid = null;

  @Schema(description = "Name of the comparison")
  private String name = null;

  @Schema(description = "Name of the first file being compared")
  private String file1name = null;

  @Schema(description = "Name of the second file being compared")
  private String file2name = null;

  @Schema(description = "Current status of the comparison", required = true)
  private String status = null;

  @Schema(description = "Name of the profile used for comparison")
  private String profilename = null;

  @Schema(description = "ID of the profile used for comparison")
  private String profileid = null;

  @Schema(description = "Filename of the profile used for comparison")
  private String profilefilename = null;

  /**
   * Filled from the "differences.count" metadata property and stays 0 when that property is
   * missing or not an integer.
   */
  @Schema(description = "Number of differences found in the comparison", defaultValue = "0")
  private int differences = 0;

  @Schema(description = "Whether the comparison is publicly accessible", defaultValue = "false")
  private boolean ispublic = false;

  @Schema(description = "Timestamp when the comparison was created", required = true)
  private long created = 0;

  @Schema(description = "Timestamp when the comparison was last modified", required = true)
  private long modified = 0;

  /**
   * Serialization constructor
   */
  public Comparison()
  {

  }

  /**
   * Creates a Comparison instance from a persistence object.
   *
   * @param persistence The compare persistence object containing the data
   * @param user The user account making the request
   * @throws IOException If the PDF files cannot be read
   */
  public Comparison( @Nonnull ComparePersistence persistence, @Nonnull UserAccount user ) throws IOException
  {
    //ID
    this.ispublic = persistence.getPublicationMode() != ComparePersistence.PUBLICATION_MODE.none;
    this.guid = persistence.getGUID().toString();
    // A missing title becomes an empty name rather than null.
    this.name = persistence.getMetaData().getProperty( "title", "" );
    // A missing "created" property yields 0, but a present non-numeric value makes Long.parseLong
    // throw NumberFormatException out of the constructor.
    this.created = Long.parseLong( persistence.getMetaData().getProperty( "created", "0" ) );
    this.modified = Long.parseLong( persistence.getMetaData().getProperty( "created", "0" ) );
    // Only the name of the state enum constant is kept, so the JSON carries a plain string.
    this.status = persistence.getCompareState().getState().name();

    //File names
    PdfSource file1Source = persistence.getDocument( true );
    // The document fetched with true fills file1name and the one fetched with false fills
    // file2name; a missing document gives an empty name instead of null.
    this.file1name = file1Source == null ? "" : file1Source.getName();
    PdfSource file2Source = persistence.getDocument( false );
    this.file2name = file2Source == null ? "" : file2Source.getName();

    //Profile
    Properties metaData = persistence.getMetaData();
    // The metadata holds the profile's GUID under configuration.guid; this variable first holds
    // that GUID and is later replaced by the profile's display name.
    String profileName = metaData.getProperty( "configuration.guid" );
    String profileID = null;
    // An absent or empty GUID skips the lookup and leaves the profile name null.
    if( profileName != null && !profileName.isEmpty() )
    {
      try
      {
        // The lookup uses the requesting user's ID together with the stored GUID.
        ProfilePersistence profile = ComparisonUtils.getProfilePersistenceManager().getUserProfile( user.getID(), profileName );
        if( profile != null )
        {
          profileName = profile.getName();
        }
        else
        {
          // An unknown GUID leaves profilename null rather than exposing the raw GUID as a name.
          profileName = null;
          profileID = null;
        }
      }
      catch( IllegalArgumentException e )
      {
        // An IllegalArgumentException from the lookup is handled like a missing profile, so the
        // constructor does not fail on it.
        profileName = null;
        profileID = null;
      }
    }
    else
    {
      profileName = null;
      profileID = null;
    }
    this.profileid = profileID;
    // The profile file name is copied straight from metadata, whether or not the profile lookup
    // succeeded.
    this.profilefilename = metaData.getProperty( "configuration.filename" );
    this.profilename = profileName;

    // Difference
    int differencesCount = 0;
    String differencesText = metaData.getProperty( "differences.count" );
    // A missing count leaves 0, and the parse below also falls back to 0, so "12" gives 12 while
    // "abc" gives 0.
    if( differencesText != null )
    {
      try
      {
        differencesCount = Integer.parseInt( differencesText );
      }
      catch( NumberFormatException e )
      {
        // an unparsable count is treated as 0
      }
    }
    this.differences = differencesCount;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String htmlHead()
  {
    // Each label comes from the plugin's message bundle, giving one header cell for each of the
    // ten cells written by toHTML.
    return "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.id" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.name" ) + "</th>"
        + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.file1" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.file2" )
        + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configname" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configid" )
        + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.configfilename" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.state" )
        + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.difference" ) + "</th>" + "<th>" + ComparisonAPIPlugin.MSG.getMsg( "html.head.publish" )
        + "</th>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // Each text field is HTML-encoded after null is replaced by an empty string, while guid, the
    // difference count and the public flag are written as they are.
    return "<td>" + this.guid + "</td>" + "<td>" + StringFunctions.encodeHTML( this.name == null ? "" : this.name, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.file1name == null ? "" : this.file1name, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.file2name == null ? "" : this.file2name, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.profileid == null ? "" : this.profileid, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.profilename == null ? "" : this.profilename, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.profilefilename == null ? "" : this.profilefilename, false ) + "</td>" + "<td>"
        + StringFunctions.encodeHTML( this.status == null ? "" : this.status, false ) + "</td>" + "<td>" + this.differences + "</td>" + "<td>" + this.ispublic
        + "</td>";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String toString()
  {
    return "Comparison{" + "guid='" + guid + '\'' + ", file1Name='" + name + '\'' + ", file1Name='" + file1name + '\'' + ", file2Name='" + file2name + '\''
        + ", profileID='" + profileid + '\'' + ", profileName='" + profilename + '\'' + ", profileFilename='" + profilefilename + '\'' + ", status='" + status
        + '\'' + ", differences=" + differences + ", publish=" + ispublic + ", created=" + created + ", modified=" + modified + '}';
  }
}
