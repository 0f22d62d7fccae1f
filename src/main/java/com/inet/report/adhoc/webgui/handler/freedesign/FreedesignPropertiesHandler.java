/*
 * Answers a properties request for one or more selected elements with control groups, current
 * values and mixed states. Session id and element ids are validated first. An expired session,
 * whether found at lookup or while building the controls, yields an expired response instead of an
 * error. The values are taken from the controls' defaults and converted to the client model before
 * being returned.
 */
package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPropertiesRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPropertiesResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Route {@code adhoc.freedesign.getproperties}. Returns the control groups for the selected elements
 * plus the current values and mixed states, so the client Properties Panel can render them.
 * <p>
 * If the session has expired, an expired response is returned instead of an error.
 *
 * @see com.inet.report.adhoc.designer.ReportDesignerSession#createControlsUI(List, ComplexityLevel)
 */
public class FreedesignPropertiesHandler extends ServiceMethod<FreedesignPropertiesRequest, FreedesignPropertiesResponse> {

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.getproperties";
    }

    public FreedesignPropertiesResponse getProperties( @Nonnull HttpServletRequest req,
            @Nonnull HttpServletResponse res, @Nullable FreedesignPropertiesRequest requestData ) {
        if( requestData == null ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        String sessionId = requestData.getSessionId();
        if( StringFunctions.isEmpty( sessionId ) ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        List<String> elementIds = requestData.getElementIds();
        // At least one element id is required, since the controls are built for the selection.
        if( elementIds == null || elementIds.isEmpty() ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.freedesign.error.invalidrequest" ) );
        }
        // The requested complexity is passed through unchanged to the session, including null if
        // the request carries none.
        ComponentComplexity complexity = requestData.getComplexity();

        DesignerSessionManager manager = DesignerSessionManager.getInstance();
        List groups;
        Map<String, Object> values = new HashMap<>();
        HashSet<String> mixedStates;
        ReportDesignerSession session;
        try {
            session = manager.get( sessionId );
        } catch( IllegalArgumentException e ) {
            // session expired -- answer with an expired response instead of an error
            AdHocServerPlugin.LOGGER.debug( e );
            return new FreedesignPropertiesResponse( true );
        }
        try {
            UIBuilder uiBuilder = session.createControlsUI( elementIds, complexity );
            groups = uiBuilder.getGroups();
            // The defaults are copied into the local map first, because the conversion on the next
            // line works on that map.
            values.putAll( uiBuilder.getDefaultValues() );
            uiBuilder.convertServerModelToUiModel( values ); // server model -> ui/lib model
            mixedStates = uiBuilder.getMixedStates();
        } catch( Throwable e ) {
            // A session that expires while the controls are being built is answered the same way
            // as one missing at lookup.
            if( FreedesignSessionUtil.isSessionExpired( e ) ) {
                AdHocServerPlugin.LOGGER.debug( e );
                return new FreedesignPropertiesResponse( true );
            }
            // Throwables that are not session expiry are passed to ErrorCode.throwAny, so they do
            // not produce a response.
            throw ErrorCode.throwAny( e );
        }
        // groups, values and mixedStates are all assigned on the success path before this point.
        return new FreedesignPropertiesResponse( values, groups, mixedStates );
    }

    @Override
    public FreedesignPropertiesResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res,
            @Nullable FreedesignPropertiesRequest requestData ) throws IOException {
        // The framework entry point delegates unchanged to getProperties.
        return getProperties( req, res, requestData );
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
