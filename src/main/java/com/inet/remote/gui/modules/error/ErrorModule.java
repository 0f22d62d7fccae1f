/*
 * Shows the error stored under the "errormessage" context property of the active application. If
 * that value is a Throwable, the page shows its message as a heading and one code-styled label for
 * each stack frame. Any other value, including null, produces an "Unknown Error!!!" heading with
 * no frames. The column is inserted into the application's current template, which is returned.
 */
package com.inet.remote.gui.modules.error;

import com.inet.permissions.Permission;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.MainRemoteApplication;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.template.DefaultTemplate;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Label;

/**
 * This Module displays the error stored in the context property "errormessage" with its stack trace
 */
public class ErrorModule
    implements IModule
{

    @Override
    public String getDescription()
    {
        return "Module for formatting and displaying error messages";
    }

    public String getHelpPath()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "Error";
    }

    @Override
    public String getPath()
    {
        return "/error";
    }

    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public TYPE getType()
    {
        return TYPE.ECHO;
    }

    @Override
    public ContentPane getContent( ModuleManager moduleHost )
    {
        ApplicationInstance app = ApplicationInstance.getActive();

        Object error = app.getContextProperty( "errormessage" );

        // A value that is not a Throwable, such as a plain string, is discarded here, so it is
        // shown as an unknown error rather than as text.
        if( !( error instanceof Throwable ) )
        {
            error = null;
        }

        Column content = new Column();
        // A Throwable whose message is null still takes the first branch, so the heading ends in
        // "null".
        @SuppressWarnings( "boxing" )
        Label title = new Label( "The following Exception occured: "
                                 + ( error != null ? ((Throwable)error).getMessage() : "Unknown Error!!!" ) );
        title.setStyleName( "heading3" );
        content.add( title );

        if( error != null )
        {
            // Element 0 is the innermost frame, so the labels run from the throwing method
            // outwards; causes of the Throwable are not listed.
            StackTraceElement[] elements = ((Throwable)error).getStackTrace();

            for( StackTraceElement element : elements )
            {
                Label verysmall = new Label( element.toString() );
                verysmall.setStyleName( "code" );
                content.add( verysmall );
            }
        }

        // The cast requires the active application to be a MainRemoteApplication; otherwise this
        // throws ClassCastException.
        DefaultTemplate panel = ( (MainRemoteApplication)app ).getTemplateProvider().getCurrentTemplate();
        panel.insertContent( content );
        panel.setTitle( "Error occured", null, this );
        return panel;
    }
}
