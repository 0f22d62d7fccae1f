package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.authentication.base.LoginManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Representation for a comparison's public access
 *
 */
@JsonData
public class Publish extends DefaultOutputElement
{

  private boolean isPublic = false;

  private String sharedLink = null;

  private boolean isOneTime = false;

  /**
   * Serialization constructor
   */
  public Publish()
  {

  }

  /**
   * Creates a Publish instance with the specified public state, GUID, request, and onetime flag
   *
   * @param isPublic indicates whether the comparison is public
   * @param guid the GUID of the comparison
   * @param request the HTTP request
   * @param onetime indicates whether this is a onetime comparison
   */
  public Publish( boolean isPublic, GUID guid, HttpServletRequest request, boolean onetime )
  {
    this.isPublic = isPublic;
    this.isOneTime = onetime;
    // The base is the server address plus context path, HTML-encoded once here. toHTML relies on
    // this and inserts sharedLink without encoding it again.
    String port = StringFunctions.encodeHTML( ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath(), true );
    // A link under /public is made only for one-time comparisons by a guest account. Every other
    // case links to the normal comparison path.
    if( onetime && LoginManager.isGuestAccount() )
    {
      this.sharedLink = port + "/public/comparison/" + guid;
    }
    else
    {
      this.sharedLink = port + "/comparison/" + guid;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // The link is shown only when public. Otherwise a success message replaces it, even though
    // sharedLink is always set.
    return this.isPublic ? "<a href=\"" + this.sharedLink + "\">" + this.sharedLink + "</a>"
        : StringFunctions.encodeHTML( ComparisonAPIPlugin.MSG.getMsg( "state.successful" ), false );
  }
}
