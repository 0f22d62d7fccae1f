package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * The contingent assigned to a user
 * 
 */
@InternalApi
public interface UserContingent
{
  /**
   * returns the (local) userID for the assigned group of contingents
   * 
   * @return the userID
   */
  GUID getUserID();

  /**
   * returns the number of used comparisons
   * 
   * @return Number of used comparisons
   */
  int getUsedComparison();

  /**
   * returns the size in bytes of the harddisk space being used for all artifacts
   * 
   * @return size of a diskspace in bytes
   */
  long getUsedHardDiskSpace();
}
