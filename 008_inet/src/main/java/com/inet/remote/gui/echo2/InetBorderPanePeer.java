/*
 * Renders a BorderPane as nested absolutely positioned divs in the server message DOM. renderHtml
 * appends an outer div that fills the parent. renderBorder then adds up to eight border divs, for
 * the corners and sides, to that div. Next come a body div, inset by the border's content insets,
 * and an inner div that holds the pane's first child. Both methods read the border property with
 * the same fallback, defaultBorder. The child is rendered straight into the inner div when its
 * peer supports DOM updates, and through renderAdd otherwise.
 */
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Pane;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.extras.app.BorderPane;
import nextapp.echo2.extras.webcontainer.BorderPanePeer;
import nextapp.echo2.webcontainer.ComponentSynchronizePeer;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.DomUpdateSupport;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.SynchronizePeerFactory;
import nextapp.echo2.webcontainer.propertyrender.ColorRender;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webcontainer.propertyrender.FillImageRender;
import nextapp.echo2.webcontainer.propertyrender.FontRender;
import nextapp.echo2.webcontainer.propertyrender.InsetsRender;
import nextapp.echo2.webrender.ServerMessage;
import nextapp.echo2.webrender.output.CssStyle;
import nextapp.echo2.webrender.servermessage.VirtualPosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InetBorderPanePeer extends BorderPanePeer {

    private final static Insets defaultInsets = new Insets(3);
    /**
     * Used when the pane sets no border: 20px border strips on every side, with content placed 3px
     * in from each outer edge.
     */
    private final static FillImageBorder defaultBorder = new FillImageBorder(new Color(127), new Insets(20),
            defaultInsets);

    public void renderHtml(RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component) {
        BorderPane borderPane = (BorderPane) component;

        // The other ids derive from this one: for an element id X the body div is X_body, the
        // inner div X_content and the border divs X_border_tl, X_border_t and so on.
        String borderPaneId = ContainerInstance.getElementId(borderPane);
        String contentDivId = borderPaneId + "_body";
        Component child = null;

        // Only the first child is rendered; with no children child stays null and the inner div is
        // left empty.
        if (borderPane.getComponentCount() != 0) {
           child = borderPane.getComponent(0);
        }

        ServerMessage serverMessage = rc.getServerMessage();
        Document document = serverMessage.getDocument();
        Element container = document.createElement("div");
        container.setAttribute("id", borderPaneId);
        CssStyle containerStyle = new CssStyle();
        // The outer div covers the whole parent, and overflow hidden clips anything drawn past it.
        containerStyle.setAttribute("padding", "0px");
        containerStyle.setAttribute("overflow", "hidden");
        containerStyle.setAttribute("position", "absolute");
        containerStyle.setAttribute("top", "0px");
        containerStyle.setAttribute("left", "0px");
        containerStyle.setAttribute("width", "100%");
        containerStyle.setAttribute("height", "100%");
        container.setAttribute("style", containerStyle.renderInline());
        parentNode.appendChild(container);
        // Border divs are appended before the body div, so they come first in the container.
        renderBorder(rc, container, borderPane);
        Element contentElement = document.createElement("div");
        contentElement.setAttribute("id", contentDivId);

        CssStyle contentStyle = new CssStyle();
        // Foreground and background become the body's color and background-color; font properties
        // follow.
        ColorRender.renderToStyle(contentStyle, (Color) borderPane.getRenderProperty(BorderPane.PROPERTY_FOREGROUND),
                (Color) borderPane.getRenderProperty(BorderPane.PROPERTY_BACKGROUND));
        FontRender.renderToStyle(contentStyle, (Font) borderPane.getRenderProperty(BorderPane.PROPERTY_FONT));
        if (contentStyle.getAttribute("background-color") == null) {
        }

        contentStyle.setAttribute("position", "absolute");
        contentStyle.setAttribute("overflow", "auto");
        // Lifts the body above the border divs, which it overlaps whenever content insets are
        // smaller than border insets, as with the default (3px against 20px).
        contentStyle.setAttribute("z-index", "2");

        FillImageBorder border = (FillImageBorder) borderPane.getRenderProperty(BorderPane.PROPERTY_BORDER,
                defaultBorder);

        // Missing content insets count as zero, so the body then fills the outer div edge to edge.
        Insets insets = (border.getContentInsets() == null ? new Insets(0) : border.getContentInsets());
        // Extents with no pixel value fall back to 0.
        int insetLeft = ExtentRender.toPixels(insets.getLeft(), 0);
        int insetRight = ExtentRender.toPixels(insets.getRight(), 0);
        int insetTop = ExtentRender.toPixels(insets.getTop(), 0);
        int insetBottom = ExtentRender.toPixels(insets.getBottom(), 0);
        // Setting all four edges stretches the body between them; with the default insets it sits
        // 3px from each side of the outer div.
        contentStyle.setAttribute("top", insetTop + "px");
        contentStyle.setAttribute("left", insetLeft + "px");
        contentStyle.setAttribute("bottom", insetBottom + "px");
        contentStyle.setAttribute("right", insetRight + "px");

        contentElement.setAttribute("style", contentStyle.renderInline());
        container.appendChild(contentElement);

        // Registered for virtual positioning because the body is sized by opposite edges instead
        // of width and height.
        VirtualPosition.renderRegister(serverMessage, contentDivId);
        Element contentInnerDiv = document.createElement("div");
        contentInnerDiv.setAttribute("id", borderPaneId + "_content");
        CssStyle innerDivStyle = new CssStyle();
        // A Pane child is sized to fill the inner div; other children get the pane's insets as
        // padding.
        if (child instanceof Pane){
        	innerDivStyle.setAttribute("position", "absolute");
        	innerDivStyle.setAttribute("width", "100%");
        	innerDivStyle.setAttribute("height", "100%");
        } else {
        	InsetsRender.renderToStyle(innerDivStyle, "padding", (Insets) borderPane.getRenderProperty(BorderPane.PROPERTY_INSETS));
        }
        contentInnerDiv.setAttribute("style", innerDivStyle.renderInline());
        contentElement.appendChild(contentInnerDiv);

        if (child != null) {
           // A peer with DOM update support writes the child directly under contentInnerDiv. Any
           // other peer renders by add instructions aimed at the id that getContainerId returns
           // for the child.
           ComponentSynchronizePeer syncPeer = SynchronizePeerFactory.getPeerForComponent(child.getClass());
           if (syncPeer instanceof DomUpdateSupport) {
              ((DomUpdateSupport) syncPeer).renderHtml(rc, update, contentInnerDiv, child);
           } else {
              syncPeer.renderAdd(rc, update, getContainerId(child), child);
           }
        }
     }

    /**
     * Renders the eight border parts (corners and sides) as absolutely positioned divs.
     */
    private void renderBorder(RenderContext rc, Element containerElement, BorderPane borderPane) {
        // Same lookup and fallback as in renderHtml, so the border drawn here matches the content
        // insets used there.
        FillImageBorder border = (FillImageBorder) borderPane.getRenderProperty(BorderPane.PROPERTY_BORDER,
                defaultBorder);
        Color color = border.getColor();
        // Null border insets count as zero, and then no border div is created at all.
        Insets insets = (border.getBorderInsets() == null ? new Insets(0) : border.getBorderInsets());
        Document document = rc.getServerMessage().getDocument();
        String containerId = ContainerInstance.getElementId(borderPane);
        ServerMessage serverMessage = rc.getServerMessage();
        // On clients with this quirk only the four side strips are registered, since each is
        // placed by two opposite edges; corner divs have a fixed width and height and need no
        // help.
        if (rc.getContainerInstance().getClientProperties()
                .getBoolean("quirkCssPositioningOneSideOnly")) {
            VirtualPosition.renderRegister(serverMessage, containerId + "_border_t");
            VirtualPosition.renderRegister(serverMessage, containerId + "_border_l");
            VirtualPosition.renderRegister(serverMessage, containerId + "_border_r");
            VirtualPosition.renderRegister(serverMessage, containerId + "_border_b");
        }
        int insetTop = ExtentRender.toPixels(insets.getTop(), 0);
        int insetLeft = ExtentRender.toPixels(insets.getLeft(), 0);
        int insetRight = ExtentRender.toPixels(insets.getRight(), 0);
        int insetBottom = ExtentRender.toPixels(insets.getBottom(), 0);
        // Read under the extras BorderPanePeer's property name, defaulting to true when unset.
        boolean ieAlpha = ((Boolean) borderPane.getRenderProperty(
                "nextapp.echo2.extras.webcontainer.BorderPanePeer.ieAlphaRenderBorder", Boolean.TRUE)).booleanValue();
        // Passed to FillImageRender as its flags: 2 when the property is true, no flags otherwise.
        int ieAlphaFlag = ieAlpha ? 2 : 0;
        // A corner exists only when both adjoining insets are positive. With top 20, left 0 and
        // right 5, the top strip runs from 0px to 5px from the right, a 5x20 top-right corner is
        // drawn, and there is no top-left corner.
        if (insetTop > 0) {
           if (insetLeft > 0) {
              Element tlElement = document.createElement("div");
              tlElement.setAttribute("id", containerId + "_border_tl");
              CssStyle tlStyle = new CssStyle();
              // A 1px font keeps an empty div from being enlarged to the height of a text line.
              tlStyle.setAttribute("font-size", "1px");
              // The border color becomes the background, shown under or instead of the fill image.
              ColorRender.renderToStyle(tlStyle, null, color);
              tlStyle.setAttribute("position", "absolute");
              tlStyle.setAttribute("top", "0px");
              tlStyle.setAttribute("left", "0px");
              tlStyle.setAttribute("height", insetTop + "px");
              tlStyle.setAttribute("width", insetLeft + "px");
              FillImageRender.renderToStyle(tlStyle, rc, this, borderPane, "borderTopLeft",
                      border.getFillImage(FillImageBorder.TOP_LEFT), ieAlphaFlag);
              tlElement.setAttribute("style", tlStyle.renderInline());
              containerElement.appendChild(tlElement);
           }
           Element tElement = document.createElement("div");
           tElement.setAttribute("id", containerId + "_border_t");
           CssStyle tStyle = new CssStyle();
           tStyle.setAttribute("font-size", "1px");
           ColorRender.renderToStyle(tStyle, null, color);
           tStyle.setAttribute("position", "absolute");
           tStyle.setAttribute("top", "0px");
           tStyle.setAttribute("left", insetLeft + "px");
           tStyle.setAttribute("height", insetTop + "px");
           tStyle.setAttribute("right", insetRight + "px");
           FillImageRender.renderToStyle(tStyle, rc, this, borderPane, "borderTop",
                   border.getFillImage(FillImageBorder.TOP), ieAlphaFlag);
           tElement.setAttribute("style", tStyle.renderInline());
           containerElement.appendChild(tElement);
           if (insetRight > 0) {
              Element trElement = document.createElement("div");
              trElement.setAttribute("id", containerId + "_border_tr");
              CssStyle trStyle = new CssStyle();
              trStyle.setAttribute("font-size", "1px");
              ColorRender.renderToStyle(trStyle, null, color);
              trStyle.setAttribute("position", "absolute");
              trStyle.setAttribute("top", "0px");
              trStyle.setAttribute("right", "0px");
              trStyle.setAttribute("height", insetTop + "px");
              trStyle.setAttribute("width", insetRight + "px");
              FillImageRender.renderToStyle(trStyle, rc, this, borderPane, "borderTopRight",
                      border.getFillImage(FillImageBorder.TOP_RIGHT), ieAlphaFlag);
              trElement.setAttribute("style", trStyle.renderInline());
              containerElement.appendChild(trElement);
           }
        }
        // The side strips run between the top and bottom insets and are drawn even when those
        // insets are zero.
        if (insetLeft > 0) {
           Element lElement = document.createElement("div");
           lElement.setAttribute("id", containerId + "_border_l");
           CssStyle lStyle = new CssStyle();
           lStyle.setAttribute("font-size", "1px");
           ColorRender.renderToStyle(lStyle, null, color);
           lStyle.setAttribute("position", "absolute");
           lStyle.setAttribute("top", insetTop + "px");
           lStyle.setAttribute("left", "0px");
           lStyle.setAttribute("width", insetLeft + "px");
           lStyle.setAttribute("bottom", insetBottom + "px");
           FillImageRender.renderToStyle(lStyle, rc, this, borderPane, "borderLeft",
                   border.getFillImage(FillImageBorder.LEFT), ieAlphaFlag);
           lElement.setAttribute("style", lStyle.renderInline());
           containerElement.appendChild(lElement);
        }
        if (insetRight > 0) {
           Element rElement = document.createElement("div");
           rElement.setAttribute("id", containerId + "_border_r");
           CssStyle rStyle = new CssStyle();
           rStyle.setAttribute("font-size", "1px");
           ColorRender.renderToStyle(rStyle, null, color);
           rStyle.setAttribute("position", "absolute");
           rStyle.setAttribute("top", insetTop + "px");
           rStyle.setAttribute("right", "0px");
           rStyle.setAttribute("width", insetRight + "px");
           rStyle.setAttribute("bottom", insetBottom + "px");
           FillImageRender.renderToStyle(rStyle, rc, this, borderPane, "borderRight",
                   border.getFillImage(FillImageBorder.RIGHT), ieAlphaFlag);
           rElement.setAttribute("style", rStyle.renderInline());
           containerElement.appendChild(rElement);
        }
        // The bottom row repeats the top row's rules, anchored at bottom:0px instead of top:0px.
        if (insetBottom > 0) {
           if (insetLeft > 0) {
              Element blElement = document.createElement("div");
              blElement.setAttribute("id", containerId + "_border_bl");
              CssStyle blStyle = new CssStyle();
              blStyle.setAttribute("font-size", "1px");
              ColorRender.renderToStyle(blStyle, null, color);
              blStyle.setAttribute("position", "absolute");
              blStyle.setAttribute("bottom", "0px");
              blStyle.setAttribute("left", "0px");
              blStyle.setAttribute("height", insetBottom + "px");
              blStyle.setAttribute("width", insetLeft + "px");
              FillImageRender.renderToStyle(blStyle, rc, this, borderPane, "borderBottomLeft",
                      border.getFillImage(FillImageBorder.BOTTOM_LEFT), ieAlphaFlag);
              blElement.setAttribute("style", blStyle.renderInline());
              containerElement.appendChild(blElement);
           }
           Element bElement = document.createElement("div");
           bElement.setAttribute("id", containerId + "_border_b");
           CssStyle bStyle = new CssStyle();
           bStyle.setAttribute("font-size", "1px");
           ColorRender.renderToStyle(bStyle, null, color);
           bStyle.setAttribute("position", "absolute");
           bStyle.setAttribute("bottom", "0px");
           bStyle.setAttribute("left", insetLeft + "px");
           bStyle.setAttribute("height", insetBottom + "px");
           bStyle.setAttribute("right", insetRight + "px");
           FillImageRender.renderToStyle(bStyle, rc, this, borderPane, "borderBottom",
                   border.getFillImage(FillImageBorder.BOTTOM), ieAlphaFlag);
           bElement.setAttribute("style", bStyle.renderInline());
           containerElement.appendChild(bElement);
           if (insetRight > 0) {
              Element brElement = document.createElement("div");
              brElement.setAttribute("id", containerId + "_border_br");
              CssStyle brStyle = new CssStyle();
              brStyle.setAttribute("font-size", "1px");
              ColorRender.renderToStyle(brStyle, null, color);
              brStyle.setAttribute("position", "absolute");
              brStyle.setAttribute("bottom", "0px");
              brStyle.setAttribute("right", "0px");
              brStyle.setAttribute("height", insetBottom + "px");
              brStyle.setAttribute("width", insetRight + "px");
              FillImageRender.renderToStyle(brStyle, rc, this, borderPane, "borderBottomRight",
                      border.getFillImage(FillImageBorder.BOTTOM_RIGHT), ieAlphaFlag);
              brElement.setAttribute("style", brStyle.renderInline());
              containerElement.appendChild(brElement);
           }
        }
     }

}
