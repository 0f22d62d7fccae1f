/*
 * Permits every formula element: each allows* method returns true for any argument, so the checks
 * in ProfileValidator never reach their throw with it. ProfileRegistry registers it as
 * "ProfileDefault" and returns it for any name that is not registered.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.MessageBundle;

/**
 * The default profile, this shell allow everything.
 */
public class DefaultProfile extends BaseProfile
{

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFieldType( int fieldType )
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsFunction( int code )
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsLoop()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUdfCall()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsVariableScope( int scope )
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProfileName()
  {
    // Only the display name comes from MessageBundle; getErrorCode is inherited from BaseProfile.
    return MessageBundle.getMsg( "FormulaDefault" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean allowsUserFunctionCall()
  {
    return true;
  }

}
