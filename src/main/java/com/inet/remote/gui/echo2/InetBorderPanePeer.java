/*
 * Renders a border pane as nested, absolutely positioned divs. An outer div fills its parent and
 * holds up to eight border-strip divs drawn by renderBorder, plus a body div. The body holds a
 * content div, and the pane's first child is rendered into that content div. The border's insets
 * size the strips and its content insets place the body, and defaultBorder applies when the pane
 * sets no border. renderHtml must append the outer div before calling renderBorder, and the body
 * is appended after the strips with a higher z-index so it paints above them.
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

/**
 * Overrides only the DOM rendering of the extras border pane peer; the border is drawn by the
 * private renderBorder, and all other behaviour is inherited.
 */
public class InetBorderPanePeer extends BorderPanePeer {

        /**
         * Image ids passed to FillImageRender, one for each of the eight border parts, so each
         * fill image is rendered under its own id within this component.
         */
        private static final String IMAGE_ID_BORDER_TOP_LEFT = "borderTopLeft";
        private static final String IMAGE_ID_BORDER_TOP = "borderTop";
        private static final String IMAGE_ID_BORDER_TOP_RIGHT = "borderTopRight";
        private static final String IMAGE_ID_BORDER_LEFT = "borderLeft";
        private static final String IMAGE_ID_BORDER_RIGHT = "borderRight";
        private static final String IMAGE_ID_BORDER_BOTTOM_LEFT = "borderBottomLeft";
        private static final String IMAGE_ID_BORDER_BOTTOM = "borderBottom";
        private static final String IMAGE_ID_BORDER_BOTTOM_RIGHT = "borderBottomRight";

        /**
         * Content insets of defaultBorder: when the pane has no border property, the body div sits
         * 3px in from each edge of the outer div.
         */
        private static final Insets defaultBorderInsets = new Insets(3);
        /**
         * Used whenever the pane's border property is unset, with the same lookup in renderHtml
         * and renderBorder so both agree. It gives 20px border strips and 3px content insets, so
         * the body div, painted above, covers all but the outer 3px of each 20px strip.
         */
        private static final FillImageBorder defaultBorder = new FillImageBorder(new Color(0x7f), new Insets(20),
                defaultBorderInsets);

        /**
         * Builds the outer div, the border strips, the body and the content div in that order,
         * then renders the child into the content div through the child's own peer.
         */
        @Override
        public void renderHtml(RenderContext rc, ServerComponentUpdate update, Node parentNode, Component component) {
                BorderPane borderPane = (BorderPane) component;
                String elementId = ContainerInstance.getElementId(borderPane);
                // The body id is derived from the pane id and registered with VirtualPosition
                // further down, so both places must use this same string.
                String borderPaneBodyDivId = elementId + "_body";

                // Only the first child is rendered. A pane with no children still gets empty body
                // and content divs.
                Component renderContentChild = null;
                if (borderPane.getComponentCount() != 0) {
                        renderContentChild = borderPane.getComponent(0);
                }

                ServerMessage serverMessage = rc.getServerMessage();
                Document document = serverMessage.getDocument();
                // The outer div carries the pane's element id, which renderBorder reads again to
                // build strip ids such as the pane id plus _border_t.
                Element borderPaneDivElement = document.createElement("div");
                borderPaneDivElement.setAttribute("id", elementId);

                CssStyle borderPaneDivStyle = new CssStyle();

                // The outer div fills its positioned parent exactly, and overflow hidden clips
                // anything the strips or body push past its edges.
                borderPaneDivStyle.setAttribute("padding", "0px");
                borderPaneDivStyle.setAttribute("overflow", "hidden");

                borderPaneDivStyle.setAttribute("position", "absolute");
                borderPaneDivStyle.setAttribute("top", "0px");
                borderPaneDivStyle.setAttribute("left", "0px");
                borderPaneDivStyle.setAttribute("width", "100%");
                borderPaneDivStyle.setAttribute("height", "100%");

                borderPaneDivElement.setAttribute("style", borderPaneDivStyle.renderInline());

                // Appended before renderBorder runs, because the border strips are appended as
                // children of this div.
                parentNode.appendChild(borderPaneDivElement);

                renderBorder(rc, borderPaneDivElement, borderPane);

                Element borderPaneBodyDivElement = document.createElement("div");
                borderPaneBodyDivElement.setAttribute("id", borderPaneBodyDivId);

                CssStyle borderPaneBodyDivStyle = new CssStyle();
                // Foreground, background and font are set on the body rather than the outer div,
                // so the strips show only the border color.
                ColorRender.renderToStyle(borderPaneBodyDivStyle, (Color) borderPane.getRenderProperty(Component.PROPERTY_FOREGROUND),
                                (Color) borderPane.getRenderProperty(Component.PROPERTY_BACKGROUND));
                FontRender.renderToStyle(borderPaneBodyDivStyle, (Font) borderPane.getRenderProperty(Component.PROPERTY_FONT));

                if (borderPaneBodyDivStyle.getAttribute("background-color") == null) {
                }

                // z-index 2 lifts the body above the border strips, which set no z-index, so the
                // body is painted on top where they overlap. overflow auto gives the body scroll
                // bars when its content is larger than it.
                borderPaneBodyDivStyle.setAttribute("position", "absolute");
                borderPaneBodyDivStyle.setAttribute("overflow", "auto");
                borderPaneBodyDivStyle.setAttribute("z-index", "2");

                // The same lookup with the same default as in renderBorder, so the strip sizes and
                // the body offsets come from one border object.
                FillImageBorder fillImageBorder = (FillImageBorder) borderPane.getRenderProperty(BorderPane.PROPERTY_BORDER, defaultBorder);

                Insets contentInsets;
                // A border with no content insets places the body flush with the outer div's
                // edges.
                if (fillImageBorder.getContentInsets() == null) {
                        contentInsets = new Insets(0);
                } else {
                        contentInsets = fillImageBorder.getContentInsets();
                }

                // toPixels falls back to the given 0 for an extent it can't express in pixels, so
                // such an inset becomes no offset. With defaultBorder each side is 3, so the body
                // gets top, left, bottom and right of 3px.
                int left = ExtentRender.toPixels(contentInsets.getLeft(), 0);
                int right = ExtentRender.toPixels(contentInsets.getRight(), 0);
                int top = ExtentRender.toPixels(contentInsets.getTop(), 0);
                int bottom = ExtentRender.toPixels(contentInsets.getBottom(), 0);

                // The body is sized by four opposite offsets rather than by width and height, so
                // it stretches and shrinks with the outer div.
                borderPaneBodyDivStyle.setAttribute("top", top + "px");
                borderPaneBodyDivStyle.setAttribute("left", left + "px");
                borderPaneBodyDivStyle.setAttribute("bottom", bottom + "px");
                borderPaneBodyDivStyle.setAttribute("right", right + "px");

                borderPaneBodyDivElement.setAttribute("style", borderPaneBodyDivStyle.renderInline());

                borderPaneDivElement.appendChild(borderPaneBodyDivElement);

                // Registered because the body is positioned only by opposite offsets, which
                // VirtualPosition handles on the client; the id must match the one set on the body
                // div.
                VirtualPosition.renderRegister(serverMessage, borderPaneBodyDivId);

                Element borderPaneContentDivElement = document.createElement("div");

                borderPaneContentDivElement.setAttribute("id", elementId + "_content");

                CssStyle borderPaneContentDivStyle = new CssStyle();
                // A Pane child is stretched to fill the scrollable body. Any other child gets the
                // pane's insets as padding instead, and a null child also takes that padding
                // branch.
                if (renderContentChild instanceof Pane) {
                        borderPaneContentDivStyle.setAttribute("position", "absolute");
                        borderPaneContentDivStyle.setAttribute("width", "100%");
                        borderPaneContentDivStyle.setAttribute("height", "100%");

                } else {
                        // PROPERTY_INSETS only affects non-Pane children; a Pane child is always
                        // placed edge to edge in the body.
                        InsetsRender.renderToStyle(borderPaneContentDivStyle, "padding", (Insets) borderPane.getRenderProperty(BorderPane.PROPERTY_INSETS));
                }

                borderPaneContentDivElement.setAttribute("style", borderPaneContentDivStyle.renderInline());

                borderPaneBodyDivElement.appendChild(borderPaneContentDivElement);

                // The child's peer renders straight into the content div when it supports DOM
                // output. Otherwise the child is added through renderAdd, using the container id
                // computed for it.
                if (renderContentChild != null) {
                        ComponentSynchronizePeer syncPeer = SynchronizePeerFactory.getPeerForComponent(renderContentChild.getClass());
                        if (syncPeer instanceof DomUpdateSupport) {
                                DomUpdateSupport domUpdateSupport = (DomUpdateSupport) syncPeer;
                                domUpdateSupport.renderHtml(rc, update, borderPaneContentDivElement, renderContentChild);
                        } else {
                                syncPeer.renderAdd(rc, update, this.getContainerId(renderContentChild), renderContentChild);
                        }
                }
        }

        /**
         * Render the HTML for the border.
         *
         * @param rc
         *            the render context.
         * @param borderPaneDivElement
         *            the parent BorderPaneDiv <code>Element</code>.
         * @param borderPane
         *            the BorderPane being rendered
         */
        private void renderBorder(RenderContext rc, Element borderPaneDivElement, BorderPane borderPane) {
                // The same lookup and default as in renderHtml. Here the border insets size the
                // strips, while renderHtml uses the content insets to place the body.
                FillImageBorder fillImageBorder = (FillImageBorder) borderPane.getRenderProperty(BorderPane.PROPERTY_BORDER, defaultBorder);
                Color color = fillImageBorder.getColor();
                Insets insets;
                // With no border insets every side is 0, so no strip or corner div is created at
                // all.
                if (fillImageBorder.getBorderInsets() == null) {
                        insets = new Insets(0);
                } else {
                        insets = fillImageBorder.getBorderInsets();
                }

                Document document = rc.getServerMessage().getDocument();

                String elementId = ContainerInstance.getElementId(borderPane);
                ServerMessage serverMessage = rc.getServerMessage();
                // The side strips t, l, r and b are sized by opposite offsets, so on clients
                // flagged with this quirk they are registered for VirtualPosition. The corners use
                // a fixed width and height and are not registered. The registered ids must match
                // the ones set on the strips below.
                if (rc.getContainerInstance().getClientProperties().getBoolean("quirkCssPositioningOneSideOnly")) {
                        VirtualPosition.renderRegister(serverMessage, elementId + "_border_t");
                        VirtualPosition.renderRegister(serverMessage, elementId + "_border_l");
                        VirtualPosition.renderRegister(serverMessage, elementId + "_border_r");
                        VirtualPosition.renderRegister(serverMessage, elementId + "_border_b");
                }

                // With defaultBorder all four sides are 20, so each corner is a 20 by 20 div and
                // the top strip runs from left 20px to right 20px.
                int top = ExtentRender.toPixels(insets.getTop(), 0);
                int left = ExtentRender.toPixels(insets.getLeft(), 0);
                int right = ExtentRender.toPixels(insets.getRight(), 0);
                int bottom = ExtentRender.toPixels(insets.getBottom(), 0);

                // alphaRenderMode is passed to every FillImageRender call below. It stays 0 unless
                // the pane's ieAlphaRenderBorder property, which counts as true when unset,
                // switches it to 2.
                int alphaRenderMode = 0;
                boolean alphaRender = ((Boolean) borderPane.getRenderProperty(
                        "nextapp.echo2.extras.webcontainer.BorderPanePeer.ieAlphaRenderBorder", Boolean.TRUE)).booleanValue();
                if (alphaRender) {
                        alphaRenderMode = 2;
                }

                // The top row is emitted only for a positive top inset. Each corner also needs its
                // adjoining side inset to be positive, while the middle strip always appears and
                // spans between the corners.
                if (top > 0) {
                        // Top Left Element
                        if (left > 0) {
                                Element tlElement = document.createElement("div");
                                tlElement.setAttribute("id", elementId + "_border_tl");
                                CssStyle tlStyle = new CssStyle();
                                // A 1px font size keeps the empty div from being stretched to a
                                // text line's height, so a strip can be thinner than a line of
                                // text.
                                tlStyle.setAttribute("font-size", "1px");
                                // The border color is rendered as the background, and no
                                // foreground is set.
                                ColorRender.renderToStyle(tlStyle, null, color);
                                tlStyle.setAttribute("position", "absolute");
                                tlStyle.setAttribute("top", "0px");
                                tlStyle.setAttribute("left", "0px");
                                tlStyle.setAttribute("height", top + "px");
                                tlStyle.setAttribute("width", left + "px");
                                // Fill images are taken by index 0 to 7 in the order top-left,
                                // top, top-right, left, right, bottom-left, bottom, bottom-right,
                                // each paired with the matching image id.
                                FillImageRender.renderToStyle(tlStyle, rc, this, borderPane, IMAGE_ID_BORDER_TOP_LEFT,
                                        fillImageBorder.getFillImage(0), alphaRenderMode);
                                tlElement.setAttribute("style", tlStyle.renderInline());
                                borderPaneDivElement.appendChild(tlElement);
                        }

                        // Top Element
                        Element tElement = document.createElement("div");
                        tElement.setAttribute("id", elementId + "_border_t");
                        CssStyle tStyle = new CssStyle();
                        tStyle.setAttribute("font-size", "1px");
                        ColorRender.renderToStyle(tStyle, null, color);
                        tStyle.setAttribute("position", "absolute");
                        tStyle.setAttribute("top", "0px");
                        // The left and right offsets leave room for the corners, so the strip
                        // stretches with the pane width; with left at 0 it starts at the pane's
                        // edge.
                        tStyle.setAttribute("left", left + "px");
                        tStyle.setAttribute("height", top + "px");
                        tStyle.setAttribute("right", right + "px");
                        FillImageRender.renderToStyle(tStyle, rc, this, borderPane, IMAGE_ID_BORDER_TOP, fillImageBorder.getFillImage(1), alphaRenderMode);
                        tElement.setAttribute("style", tStyle.renderInline());
                        borderPaneDivElement.appendChild(tElement);

                        // Top Right Element
                        if (right > 0) {
                                // Anchored with right 0px and sized by the right and top insets,
                                // mirroring the top-left corner.
                                Element trElement = document.createElement("div");
                                trElement.setAttribute("id", elementId + "_border_tr");
                                CssStyle trStyle = new CssStyle();
                                trStyle.setAttribute("font-size", "1px");
                                ColorRender.renderToStyle(trStyle, null, color);
                                trStyle.setAttribute("position", "absolute");
                                trStyle.setAttribute("top", "0px");
                                trStyle.setAttribute("right", "0px");
                                trStyle.setAttribute("height", top + "px");
                                trStyle.setAttribute("width", right + "px");
                                FillImageRender.renderToStyle(trStyle, rc, this, borderPane, IMAGE_ID_BORDER_TOP_RIGHT,
                                        fillImageBorder.getFillImage(2), alphaRenderMode);
                                trElement.setAttribute("style", trStyle.renderInline());
                                borderPaneDivElement.appendChild(trElement);
                        }
                }

                // Left Element
                if (left > 0) {
                        // The side strips start below the top row and end above the bottom row,
                        // using top and bottom as offsets, so they meet the corners without
                        // overlapping them.
                        Element lElement = document.createElement("div");
                        lElement.setAttribute("id", elementId + "_border_l");
                        CssStyle lStyle = new CssStyle();
                        lStyle.setAttribute("font-size", "1px");
                        ColorRender.renderToStyle(lStyle, null, color);
                        lStyle.setAttribute("position", "absolute");
                        lStyle.setAttribute("top", top + "px");
                        lStyle.setAttribute("left", "0px");
                        lStyle.setAttribute("width", left + "px");
                        lStyle.setAttribute("bottom", bottom + "px");
                        FillImageRender.renderToStyle(lStyle, rc, this, borderPane, IMAGE_ID_BORDER_LEFT,
                                fillImageBorder.getFillImage(3), alphaRenderMode);
                        lElement.setAttribute("style", lStyle.renderInline());
                        borderPaneDivElement.appendChild(lElement);
                }

                // Right Element
                if (right > 0) {
                        // Mirrors the left strip: anchored to the right edge, with the right inset
                        // as its width.
                        Element rElement = document.createElement("div");
                        rElement.setAttribute("id", elementId + "_border_r");
                        CssStyle rStyle = new CssStyle();
                        rStyle.setAttribute("font-size", "1px");
                        ColorRender.renderToStyle(rStyle, null, color);
                        rStyle.setAttribute("position", "absolute");
                        rStyle.setAttribute("top", top + "px");
                        rStyle.setAttribute("right", "0px");
                        rStyle.setAttribute("width", right + "px");
                        rStyle.setAttribute("bottom", bottom + "px");
                        FillImageRender.renderToStyle(rStyle, rc, this, borderPane, IMAGE_ID_BORDER_RIGHT,
                                fillImageBorder.getFillImage(4), alphaRenderMode);
                        rElement.setAttribute("style", rStyle.renderInline());
                        borderPaneDivElement.appendChild(rElement);
                }

                // The bottom row mirrors the top row, anchored at bottom 0px with the bottom inset
                // as its height, and follows the same rules for when corners appear.
                if (bottom > 0) {

                        // Bottom Left Element
                        if (left > 0) {
                                // The bottom corners anchor to bottom 0px instead of top 0px, each
                                // with bottom as its height and the adjoining side inset as its
                                // width.
                                Element blElement = document.createElement("div");
                                blElement.setAttribute("id", elementId + "_border_bl");
                                CssStyle blStyle = new CssStyle();
                                blStyle.setAttribute("font-size", "1px");
                                ColorRender.renderToStyle(blStyle, null, color);
                                blStyle.setAttribute("position", "absolute");
                                blStyle.setAttribute("bottom", "0px");
                                blStyle.setAttribute("left", "0px");
                                blStyle.setAttribute("height", bottom + "px");
                                blStyle.setAttribute("width", left + "px");
                                FillImageRender.renderToStyle(blStyle, rc, this, borderPane, IMAGE_ID_BORDER_BOTTOM_LEFT,
                                        fillImageBorder.getFillImage(5), alphaRenderMode);
                                blElement.setAttribute("style", blStyle.renderInline());
                                borderPaneDivElement.appendChild(blElement);
                        }

                        // Bottom Element
                        Element bElement = document.createElement("div");
                        // Spans between the left and right offsets like the top strip, so it
                        // stretches with the pane width.
                        bElement.setAttribute("id", elementId + "_border_b");
                        CssStyle bStyle = new CssStyle();
                        bStyle.setAttribute("font-size", "1px");
                        ColorRender.renderToStyle(bStyle, null, color);
                        bStyle.setAttribute("position", "absolute");
                        bStyle.setAttribute("bottom", "0px");
                        bStyle.setAttribute("left", left + "px");
                        bStyle.setAttribute("height", bottom + "px");
                        bStyle.setAttribute("right", right + "px");
                        FillImageRender.renderToStyle(bStyle, rc, this, borderPane, IMAGE_ID_BORDER_BOTTOM, fillImageBorder.getFillImage(6), alphaRenderMode);
                        bElement.setAttribute("style", bStyle.renderInline());
                        borderPaneDivElement.appendChild(bElement);

                        // Bottom Right Element
                        if (right > 0) {
                                Element brElement = document.createElement("div");
                                brElement.setAttribute("id", elementId + "_border_br");
                                CssStyle brStyle = new CssStyle();
                                brStyle.setAttribute("font-size", "1px");
                                ColorRender.renderToStyle(brStyle, null, color);
                                brStyle.setAttribute("position", "absolute");
                                brStyle.setAttribute("bottom", "0px");
                                brStyle.setAttribute("right", "0px");
                                brStyle.setAttribute("height", bottom + "px");
                                brStyle.setAttribute("width", right + "px");
                                FillImageRender.renderToStyle(brStyle, rc, this, borderPane, IMAGE_ID_BORDER_BOTTOM_RIGHT,
                                        fillImageBorder.getFillImage(7), alphaRenderMode);
                                brElement.setAttribute("style", brStyle.renderInline());
                                borderPaneDivElement.appendChild(brElement);
                        }
                }

        }

}
