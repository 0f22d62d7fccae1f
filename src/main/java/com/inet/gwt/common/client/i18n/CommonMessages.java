package com.inet.gwt.common.client.i18n;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

/**
 * The Client messages
 *
 */
public interface CommonMessages extends Messages
{

  /**
   * Instance of the message class.
   */
  CommonMessages INSTANCE = GWT.create( CommonMessages.class );

  /**
   * @param msg error message
   * @param input optional description
   * @return the error message
   */
  String textValidatorError( String msg, String input );

  /**
   * @param msg error message
   * @return the error message
   */
  String textValidatorErrorWithout( String msg );

  /**
   * @param msg error message
   * @return the error message
   */
  String isNotAValidArgument( String msg );

  /**
   * @param msg error message
   * @return the error message
   */
  String isNotAValidEmailAdresse( String msg );

  /**
   * Methods without a Javadoc return the text for their key. GWT finds the key by method name, so
   * renaming a method also needs the property key renamed. ToastManager.reportError uses this text
   * as the toast prefix.
   */
  String error();

  String errorWhileSaving();

  String saveChanges();

  String discardChanges();

  /**
   * ToastManager shows this text in parentheses as the details link of an error toast.
   */
  String detail();

  /**
   * Used as the ErrorDialog title.
   */
  String errorHeader();

  /**
   * Used as the label of the ErrorDialog close button.
   */
  String close();

  String fileSystem();

  String fileChooser_LoadingFiles();

  String fileChooser_LoadingDirectories();

  /**
   * @param value value
   * @return the error message
   */
  String textValidatorErrorURL( String value );

  /**
   * @param value value
   * @return the error message
   */
  String textValidatorErrorPath( String value );

  String fileChooser_Pathprefix();

  /**
   * ToastManager appends this after the toast text when the status code is 0 or at least 12000. No
   * response body is shown in that case.
   */
  String error_cannotConnectReason();

  /**
   * Format a status code error.
   * 
   * @param statusCode the HTTP status code
   * @param message the response message
   * @return the error message
   */
  String error_statusCodeException( int statusCode, String message );

  String noFileChooserResult();

  String loggedIn();

  String loadingOverlayMsg();

  String repositoy_Folder_Home();

  String repositoy_Folder_AllUsers();

  String dialog_yes();

  String dialog_no();

  String dialog_ok();

  String dialog_title();

  String closeHelp();

  /**
   * Get a message about the allowed field length.
   * 
   * @param length the maximal length
   * @return the error message
   */
  String textValidatorErrorLength( int length );

  String dialog_cancel();

  String fileChooser_ChooseFromRepo();

  String fileChooser_ChooseFromFileSystem();

  String fileChooser_ChooseFrom();

  String fileChooser_ChooseDirFromFileSystem();

  String periodTypeDaily();

  String periodTypeWeek();

  String periodTypeMonth();

  String periodTypeYear();

  String rerunYears();

  String timeAt();

  String timeAll();

  String rerunDays();

  String rerunMonth();

  String every();

  String frequency();

  String first();

  String second();

  String third();

  String fourth();

  String last();

  String day();

  String workDay();

  String weekEnd();

  String rerunWeeks();

  String save();
  
  String cancel();

  String port_range();

  String helpTitle();

  String helpTocHead();

  /**
   * @param value not a number 
   * @return the error message
   */
  String noValidNumber( String value );

  String dialogTitleInformation();
  
  String add();

  String noOptions();
  
  String repositoryNotActive();

  String permissionReportReadFromFileSystem();

  String permissionReportReadFromRepository();

  String search();
  
  String searchResults();

  String browserNotSupported();
  
  String browserBeingSupported();
  
  String browserNotSupportedSuffix();
  
  String helpNoResultsFound();
  
  String removeButton();

  String openInNewTab();

  String addEntry();
  
  String fileChooser_Placeholder_filesystem();
  
  String fileChooser_Placeholder_repository();
  
  String fileChooser_Placeholder_url();

}
