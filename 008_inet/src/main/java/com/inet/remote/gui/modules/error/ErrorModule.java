package com.inet.remote.gui.modules.error;

import com.inet.remote.gui.GuiApplication;
import com.inet.remote.gui.Module;
import com.inet.remote.gui.ModuleHost;
import com.inet.remote.gui.template.TemplatePane;
import com.inet.report.permissions.Permission;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Label;

/**
 * This Module displays the error stored in the context property "errormessage" with its stack trace
 */
public class ErrorModule
    implements Module
{

    @Override
    public String getDescription()
    {
        return "Module for formatting and displaying error messages";
    }

    @Override
    public String getHelpPath()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return "Error";
    }

    @Override
    public String getPath()
    {
        return "/error";
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public Permission getPermission()
    {
        return null;
    }

    @Override
    public ContentPane buildContent( ModuleHost moduleHost )
    {
        ApplicationInstance app = ApplicationInstance.getActive();

        Object error = app.getContextProperty( "errormessage" );

        if( !( error instanceof Throwable ) )
        {
            error = null;
        }

        Column content = new Column();
        @SuppressWarnings( "boxing" )
        Label title = new Label( "The following Exception occured: "
                                 + ( error != null ? ((Throwable)error).getMessage() : "Unknown Error!!!" ) );
        title.setStyleName( "heading3" );
        content.add( title );

        if( error != null )
        {
            StackTraceElement[] elements = ((Throwable)error).getStackTrace();

            for( StackTraceElement element : elements )
            {
                Label verysmall = new Label( element.toString() );
                verysmall.setStyleName( "code" );
                content.add( verysmall );
            }
        }

        TemplatePane panel = ( (GuiApplication)app ).getMainWindow().getTemplatePane();
        panel.setContent( content );
        panel.setHeader( "Error occured", null, this );
        return panel;
    }
}
