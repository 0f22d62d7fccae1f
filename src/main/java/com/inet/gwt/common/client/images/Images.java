package com.inet.gwt.common.client.images;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * Bundle of GWT images.
 *
 */
public interface Images extends ClientBundle
{
  /**
   * The {@link Images}.
   */
  Images INSTANCE = GWT.create( Images.class );

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "header-bg.png" )
  ImageResource header_bg();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "header-right-bg.png" )
  ImageResource header_right_bg();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "header-right-right-bg.png" )
  ImageResource header_right_right_bg();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "arrowup.png" )
  ImageResource arrowup();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "arrowdown.png" )
  ImageResource arrowdown();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "error_16.png" )
  ImageResource error_16();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "notification_close.png" )
  ImageResource notificationClose();
  
  /**
   * @return the {@link ImageResource}.
   */
  @Source( "loader.gif" )
  ImageResource loader();

  /**
   * @return the {@link ImageResource} of the large loader.
   */
  @Source( "loader_large.gif" )
  ImageResource loaderLarger();

  /**
   * Folder open icon.
   *
   * @return icon with size 16
   */
  @Source( "folder_open_16.png" )
  ImageResource folder_open_16();

  /**
   * @return the {@link ImageResource}.
   */
  @Source( "cc_doc_16.png" )
  ImageResource cc_doc_16();
  
  /**
   * Html icon.
   *
   * @return icon with size 16
   */
  @Source( "html.png" )
  ImageResource html_16();

  /**
   * home repository icon.
   *
   * @return icon
   */
  @Source( "home_16.gif" )
  ImageResource repo_home_16();

  /**
   * allUsers repository icon.
   *
   * @return icon
   */
  @Source( "allusers_16.png" )
  ImageResource repo_allUsers_16();

  /**
   * Date icon.
   *
   * @return icon with size 16
   */
  @Source( "date.gif" )
  ImageResource date_16();

  /**
   * Icon for a open tree handle.
   *
   * @return the {@link ImageResource}.
   */
  @Source( "tree_open_item.png" )
  ImageResource treeOpenItem();

  /**
   * Icon for a closed tree handle.
   *
   * @return the {@link ImageResource}.
   */
  @Source( "tree_closed_item.png" )
  ImageResource treeClosedItem();

  /**
   * @return the {@link ImageResource} for the file chooser.
   */
  @Source( "arrowright.png" )
  ImageResource fileChooser();
  
  /** 
   * @return removing icon 
   */  
  @Source( "delete_16.png" )
  ImageResource remove_16();
  
  /** 
   * @return copy icon 
   */  
  @Source( "duplicate_16.png" )
  ImageResource copy_16();

  /**
   * @return the {@link ImageResource} of the add button.
   */
  @Source( "btn_adder.png" )
  ImageResource addBtn();
  
  /**
   * @return the {@link ImageResource} of the remove button.
   */
  @Source( "btn_remover.png" )
  ImageResource removerBtn();

  /** 
   * @return edit icon 
   */  
  @Source( "edit_16.gif" )
  ImageResource edit();
}
