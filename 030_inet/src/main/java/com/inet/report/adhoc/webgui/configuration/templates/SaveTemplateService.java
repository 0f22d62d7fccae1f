/*
 * Creates or updates an ad hoc template for a user who holds the configuration permission. The
 * template name and the other settings come from the request's UI property map. A missing name or
 * a name held by another template is rejected, and a GUID is generated when none is supplied. The
 * properties are then converted into a server model by the data-select control, the access control
 * and every registered renderer factory. When the request asks for it, the template is test-built
 * before TemplateStore saves it. A failed test returns the id with an error message, and nothing
 * is saved.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.RDC;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.template.TemplateStore;
import com.inet.report.adhoc.webgui.controls.AccessControl;
import com.inet.report.adhoc.webgui.controls.TemplateDataSelectControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Service method that saves a template.
 */
public class SaveTemplateService extends ServiceMethod<SaveTemplateRequest, SaveTemplateResponse> {

    /**
     * Store a template.
     *
     * @param httpServletRequest the servlet request
     * @param httpServletResponse the servlet response
     * @param body request body
     * @return success or an error message
     * @throws IOException if an Exception occurs
     */
    @Override
    public SaveTemplateResponse invoke( @Nonnull HttpServletRequest httpServletRequest,
                                        @Nonnull HttpServletResponse httpServletResponse,
                                        SaveTemplateRequest body ) throws IOException {

        // The permission check runs before the body is read, so a denied caller never reaches the
        // store.
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            throw new AccessForbiddenException( Permission.CONFIGURATION );
        }

        // One property map feeds the name lookup and all three UI-to-server conversions below.
        Map<String, String> properties = body.getProperties();

        // A null id marks a new template, and one is generated below.
        GUID id = GUID.valueOf( body.getTemplateId() );
        boolean validateTemplate = body.isValidateTemplate();

        String templateName = properties.get( "template.name" );
        // The description may be absent, and it is passed to the stored template unchanged.
        String templateDescription = properties.get( "template.description" );
        TemplateStore templateStore = TemplateStore.getInstance();

        // A template cannot be stored without a name.
        if( StringFunctions.isEmpty( templateName ) ) {
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.error.template.noname" ) );
        }

        // The lookup is by name, so it finds whichever template currently owns this name.
        TemplateDataViewDefaults templateDatabaseById = templateStore.getTemplateByName( templateName );
        // A match is allowed only when it is the template being saved, so re-saving template X
        // under its own name passes. A new template with no id whose name already exists fails.
        if( templateDatabaseById != null && (id == null || !id.equals( templateDatabaseById.getID() )) ) {
            // Another template already has the same name
            throw new ClientMessageException( AdHocServerPlugin.CLIENT_MSG.getMsg( "adhoc.error.template.existingname" ) );
        }

        // The id is generated only after the name check, so a fresh id never takes part in the
        // comparison above.
        if (id == null) {
            id = GUID.generateNew();
        }

        // The data-select control and each renderer factory below write into this one map.
        HashMap<String, Object> serverModel = new HashMap<>();
        TemplateDataSelectControl.convertUiModeltoServerModel( properties, serverModel );

        // Access rights are kept apart from the server model and handed to the constructor on
        // their own.
        DataViewAccessList accessMap = AccessControl.convertUiModeltoServerModel( properties );

        // Let all renderer add their settings
        List<AdHocRendererFactory> facts = ServerPluginManager.getInstance().get( AdHocRendererFactory.class );
        // Each factory registered with the plugin manager gets the same properties and map, in the
        // order the manager returns them.
        for( AdHocRendererFactory fact : facts ) {
          fact.convertUiModeltoServerModel( properties, serverModel );
        }

        PersistenceTemplateDataViewDefaults templateDatabaseToStore =
            new PersistenceTemplateDataViewDefaults( id, templateName, templateDescription, accessMap, serverModel );

        // Without the flag, the template is stored with no check at all.
        if( validateTemplate ) {
            // Check if all required fields are filled and used fields are valid
            try {
                // Building a data view on an empty "java" engine is done only for its exceptions,
                // and the view itself is discarded.
                templateDatabaseToStore.createDataView( RDC.createEmptyEngine( "java" ), null );
            } catch( Throwable throwable ) {
                // Both branches return before saveTemplate, so an invalid template is not stored.
                // The returned id may be one that was freshly generated and is not yet in the
                // store.
                if( throwable instanceof ValidationException ) {
                    // A validation failure is an expected user error, so it is logged at debug
                    // level and its own message is returned as is.
                    AdHocServerPlugin.LOGGER.debug( throwable );
                    return new SaveTemplateResponse( id.toString(), throwable.getMessage() );
                } else {
                    // Any other throwable is logged as an error, and the client gets a
                    // user-friendly form of its message.
                    AdHocServerPlugin.LOGGER.error( throwable );
                    return new SaveTemplateResponse( id.toString(), StringFunctions.getUserFriendlyErrorMessage( throwable ) );
                }
            }
        }

        // Save the template
        templateStore.saveTemplate( templateDatabaseToStore );

        // Success carries only the id, with no message.
        return new SaveTemplateResponse( id.toString() );
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.templates.save";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
