package com.inet.adhoc.base.model;

/**
 * data which support password storing
 */
public interface PasswordData {

  /**
   * set password
   *
   * @param password
   * @param salt
   */
  public void setPassword( String password, Object salt );

  /**
   * Get password
   *
   * @param salt
   * @return password
   */
  public String getPassword( Object salt );
}
