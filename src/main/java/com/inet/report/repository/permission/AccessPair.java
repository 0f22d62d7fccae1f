package com.inet.report.repository.permission;

/**
 * Contains the access mask from the configuration and the one from the folder's permission file.
 *
 */
public class AccessPair {

  private final int firstMask;

  private final int secondMask;

  /**
   * Create a new access pair.
   *
   * @param firstMask the access mask first
   * @param secondMask the access mask second
   */
  public AccessPair(int firstMask, int secondMask) {
    this.firstMask = firstMask;
    this.secondMask = secondMask;
  }

  /**
   * @return the firstMask
   */
  public int getFirstMask() {
    return firstMask;
  }

  /**
   * @return the secondMask
   */
  public int getSecondMask() {
    return secondMask;
  }
  
  /**
   * @return the firstMask or secondMask
   */
  public int getCombinedMask() {
    // The same value that FolderPermissions.getAccess gives for one identifier.
    return firstMask | secondMask;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // The masks are joined with no separator, so 7 and 0 give "70", and 1 with 10 reads like 11
    // with 0.
    return firstMask + "" + secondMask;
  }

}
