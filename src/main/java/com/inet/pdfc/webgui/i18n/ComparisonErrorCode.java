package com.inet.pdfc.webgui.i18n;

import com.inet.error.ErrorCode;

/**
 * <p>This enum collects all the error codes
 * that are used for <code>ComparisonException</code>s</p>
 */
public enum ComparisonErrorCode implements ErrorCode {

  /**
   * A <code>ComparisonId</code> was invalid
   */
  comparisonIDinvalid(103100, "guid.error"),
  /**
   * A <code>ComparisonId</code> is unknown to the server
   */
  comparisonIDnotFound(103101, "guid.notfound"),
  /**
   * A <code>ComparisonId</code> is a valid comparison but there is no result present
   */
  comparisonHasNoResult(103114, "guid.noresult"),
  /**
   * An error occurred when the server tries to write new files uploaded to the server.
   */
  fileUpload(103102, "fileerror.upload"),
  /**
   * The file upload failed because of quota error, the quota of the user is exceeded
   */
  fileUploadQuotyExceeded(103103, "quotaerror.upload"),
  /**
   * An error occurred when the server tries to access the profile.
   */
  profileAccess(103104, "cleanupprofile.error"),

  /**
   * Each constant pairs a numeric code with a message key; the numbers must stay unique and stable
   * because clients receive them as error codes.
   */
  noDefaultProfile(103105, "deleteconfig.nodefault"),

  cannotRemoveProfile(103106, "deleteconfig.error"),

  cannotRenameProfile(103107, "rename.error"),

  cannotDuplicateProfile(103108, "duplicateconfig.error"),

  executeQuoataExceeded(103109, "quotaerror.execute"),

  importProfileError(103110, "importconfig.error"),

  importProfileErrorWithCause(103111, "importconfig.cause.error"),

  profilePublishDenied(103112, "publishconfig.denied"),

  profilePublishError(103113, "publishconfig.error"),

  /**
   * An error occurred on the server. The message is transmitted to the client
   */
  reportError(103115, "report.error"),

  driveFolderOverwrite(103116, "export.folder.error"),

  driveWriteProtected(103117, "export.protected.error"),

  /**
   * The range runs from 103100 to 103118 and codes are not in declaration order; a new code takes
   * the next free number.
   */
  importProfileErrorNotFound(103118, "importconfig.error.notfound");

  private int errorCodeNumber;

  private String messageKey;

  private ComparisonErrorCode( int code, String messageKey ) {
    errorCodeNumber = code;
    this.messageKey = messageKey;
  }

  public int getErrorCodeNumber() {
    return errorCodeNumber;
  }

  public String getMessageKey() {
    return messageKey;
  }

}
