package com.inet.gwt.common.client.widgets;

import com.google.gwt.event.dom.client.HumanInputEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Anchor;

/**
 * An anchor which can be disabled.
 */
public class DisableableAnchor extends Anchor {

  /**
   * Creates an anchor with the given text.
   *
   * @param text the text of the anchor
   */
  public DisableableAnchor(String text) {
    // Passing false yields an anchor without a default href, so the anchor does nothing on its own
    // until handlers are added.
    super(false);
    setText(text);
  }

  /**
   * Sets whether this widget is enabled.
   *
   * @param enabled <code>true</code> to enable the widget, <code>false</code> to disable it.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!enabled) {
      // The disabled attribute is mirrored on the element so styling can target the disabled
      // state.
      getElement().setAttribute("disabled", "disabled");
    } else {
      getElement().removeAttribute("disabled");
    }
  }

  @Override
  public void fireEvent(GwtEvent<?> event) {
    // Only human input events are dropped while disabled; other events still reach handlers.
    if (!isEnabled() && event instanceof HumanInputEvent) {
      // The user should not be able to interact with this anchor anymore
      return; // NOSONAR
    }
    super.fireEvent(event);
  }

}
