package com.inet.gwt.common.client.widgets;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.PushButton;

/**
 * A GWT {@link Button}, having the style of the {@link PushButton} instead.
 */
public class StyledPushButton extends Button {

  private PushButton pushButton;

  /**
   * Create a new styled push button instance.
   */
  public StyledPushButton() {
    // This PushButton is never attached; it only serves as the source of its primary style name.
    pushButton = new PushButton();
    syncStyle();
  }

  /**
   * Synchronize the style.
   */
  private void syncStyle() {
    // The Button's own primary style is removed first so the element carries only the PushButton
    // style, not both.
    removeStyleName( getStylePrimaryName() );
    setStyleName( pushButton.getStylePrimaryName() );
  }

}
