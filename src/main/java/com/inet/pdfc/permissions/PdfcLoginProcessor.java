/*
 * Describes a fixed login with source "master" and ID "Master" that supports no roles, denies
 * every role check and reports itself as an administrator account.
 */
package com.inet.pdfc.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class PdfcLoginProcessor extends LoginProcessor
{

  public PdfcLoginProcessor()
  {
    super( null );
  }

  @Override
  public @Nonnull String getLoginSource()
  {
    return "master";
  }

  @Override
  public @Nullable String getLoginID()
  {
    return "Master";
  }

  @Override
  public boolean supportsRoles()
  {
    return false;
  }

  @Override
  public boolean isWebUserInRole( String role )
  {
    // Always false, in line with supportsRoles returning false, so every role query answers no.
    return false;
  }

  @Override
  public UserAccountType getUserAccountType()
  {
    return UserAccountType.Administrator;
  }
}
