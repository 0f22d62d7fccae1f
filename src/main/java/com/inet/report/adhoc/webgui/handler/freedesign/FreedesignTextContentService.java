package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.DesignerTextContent;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignTextContentRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignTextContentResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Returns the text content of a text element of the given designer session, together with the
 * font name and font size properties if the element is editable.
 */
public class FreedesignTextContentService
        extends ServiceMethod<FreedesignTextContentRequest, FreedesignTextContentResponse> {

    /**
     * Get the text content of an element.
     *
     * @param request  the http servlet request
     * @param response the http servlet response
     * @param param    the session id and element id
     * @return the text content of the element
     */
    public FreedesignTextContentResponse getTextContent(@Nonnull HttpServletRequest request,
                                                        @Nonnull HttpServletResponse response,
                                                        @Nullable FreedesignTextContentRequest param) {
        // The explicit null checks come before StringFunctions.isEmpty, so null and empty ids both
        // give an invalid request.
        if (param == null
                || param.getSessionId() == null
                || param.getElementId() == null
                || StringFunctions.isEmpty(param.getSessionId())
                || StringFunctions.isEmpty(param.getElementId())) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        final ReportDesignerSession session;
        try {
            // An unknown session id throws IllegalArgumentException and is reported as an expired
            // session; this service sends no websocket event.
            session = DesignerSessionManager.getInstance().get(param.getSessionId());
        } catch (IllegalArgumentException e) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.sessionexpired"));
        }
        final DesignerTextContent textContent = session.getTextContent(param.getElementId());
        UIProperty fontNameProperty = null;
        UIProperty fontSizeProperty = null;
        // Font properties are looked up only for editable text; otherwise both stay null in the
        // response.
        if (textContent.isEditable()) {
            // Built at the simple complexity level for the single element, so only the properties
            // of that level can be found.
            final UIBuilder controlsUi = session.createControlsUI(
                    List.of(param.getElementId()),
                    ComponentComplexity.simple);
            // When a key is not in any group, that property is null in the response.
            fontNameProperty = findGroupProperty(controlsUi, "font name");
            fontSizeProperty = findGroupProperty(controlsUi, "font size");
        }
        return new FreedesignTextContentResponse(textContent, fontNameProperty, fontSizeProperty);
    }

    /**
     * Finds a property by key inside the groups of the given builder.
     *
     * @param uiBuilder the ui builder
     * @param key the property key
     * @return the property from a group or null
     */
    private static @Nullable UIProperty findGroupProperty(@Nonnull UIBuilder uiBuilder, @Nonnull String key) {
        // Groups are searched in order and the first match wins, so a key repeated in a later
        // group is ignored.
        for (UIGroup group : uiBuilder.getGroups()) {
            UIProperty property = findPropertyByKey(group, key);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /**
     * Searches the GUI model recursively for a property with the given key.
     *
     * @param container the group to analyze
     * @param key the property key
     * @return the searched property or null
     */
    private static @Nullable UIProperty findPropertyByKey(@Nonnull UIPropertyContainer container, @Nonnull String key) {
        // Depth-first: a nested match is returned before later siblings at this level are checked.
        for (UIProperty property : container.getProperties()) {
            if (key.equals(property.getKey())) {
                return property;
            }
            if (property instanceof UIPropertyContainer) {
                UIProperty nestedProperty = findPropertyByKey((UIPropertyContainer) property, key);
                if (nestedProperty != null) {
                    return nestedProperty;
                }
            }
        }
        return null;
    }

    /**
     * Returns the service-method name to register for report design sessions.
     *
     * @return the service-method name
     */
    @Override
    public String getMethodName() {
        return "adhoc.freedesign.gettextcontent";
    }

    /**
     * Returns the service-method type.
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public FreedesignTextContentResponse invoke(@Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response,
                         @Nullable FreedesignTextContentRequest parameter) throws IOException {

        return getTextContent(request,
                           response,
                           parameter);
    }
}
