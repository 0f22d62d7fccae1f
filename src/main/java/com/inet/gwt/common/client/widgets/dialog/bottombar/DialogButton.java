package com.inet.gwt.common.client.widgets.dialog.bottombar;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ButtonBase;
import com.google.gwt.user.client.ui.Image;
import com.inet.gwt.common.client.widgets.ImageHtmlFactory;
import com.inet.gwt.common.client.widgets.LinkButton;
import com.inet.gwt.common.client.widgets.StyledPushButton;

/**
 * Describes a dialog button and builds its widget lazily on first request. Later calls return the
 * same widget.
 */
public class DialogButton {

    private final ClickHandler clickHandler;

    private final String type;

    private final String icon;

    private final String text;

    /**
     * Never assigned here, so getButton only creates a LinkButton if the url is set elsewhere
     * before the first call.
     */
    private String url;

    private ButtonBase button;

    /**
     * @param type type of the button
     * @param text label of the button
     * @param clickHandler handler for the click event
     */
    public DialogButton(String type, String text, ClickHandler clickHandler) {
        this(type, text, null, clickHandler);
    }

    /**
     * @param type type of the button
     * @param text label of the button
     * @param icon icon of the button
     * @param clickHandler handler for the click event
     */
    public DialogButton(String type, String text, String icon, ClickHandler clickHandler) {
        this.type = type;
        this.text = text;
        this.icon = icon;
        this.clickHandler = clickHandler;
    }

    /**
     * @return button
     */
    public ButtonBase getButton() {
        // The widget is built only once. Label, style and click handler are fixed by the field
        // values at that first call.
        if (button == null) {
            if (url == null) {
                button = new StyledPushButton();
            } else {
                button = new LinkButton(url);
            }
            // An icon takes precedence over the text. When both are given, only the image is
            // shown.
            if (icon != null) {
                Image image = new Image(icon);
                button.setHTML(ImageHtmlFactory.instance.imageToHtml(image));
            } else if (text != null) {
                button.setText(text);
            }
            if (type != null) {
                button.addStyleName(type);
            }
            // Added only once, because this branch runs only when the widget is first created.
            button.addClickHandler(clickHandler);
        }
        return button;
    }
}
