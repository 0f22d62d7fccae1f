package com.inet.usersandgroups.api.ui.details;

import com.inet.annotations.InternalApi;

/**
 *
 * Simple representation for details list items coming from the additional user/group details API
 *
 */
@InternalApi
public class UserOrGroupAdditionalDetail
{

  private String label;

  private String href;

  /**
   * @param label of this item
   * @param href link pointing to elsewhere
   */
  public UserOrGroupAdditionalDetail( String label, String href )
  {
    // Both values are stored as given; neither is checked, so a null label is kept and returned as
    // is.
    this.label = label;
    this.href = href;
  }

  /**
   * Only label of this item
   * @param label of this item
   */
  public UserOrGroupAdditionalDetail(String label)
  {
    // Delegates with a null link, so getHref returns null for items built with only a label.
    this(label, null);
  }

  /**
   * @return label of this item
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * @return calculated link of this item or <code>null</code>
   */
  public String getHref()
  {
    return href;
  }

}
