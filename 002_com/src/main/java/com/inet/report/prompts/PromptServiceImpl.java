package com.inet.report.prompts;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.inet.report.CascadingValueProvider;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.PromptField;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.prompt.client.PromptService;
import com.inet.report.util.PromptValueFormatter;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * @see PromptService
 */
public class PromptServiceImpl extends RemoteServiceServlet implements PromptService
{
    @Override
    public Date getTime()
    {
        return new Date();
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        super.service( new ContextPathRequestWrapper( req ), resp );
    }

    /**
     * Evaluates the possible values of a cascading field
     *
     * @param reportFileName name of the report file
     * @param fieldName name of the cascading field
     * @param dependingFieldValues the values of the fields this field depends on
     * @param dependingFields the names of the fields this field depends on
     * @return the possible values as pairs of value and description, or an empty array on any error
     */
    @Override
    public String[][] getCascadingDefaultValues( String reportFileName, String fieldName, String[] dependingFieldValues, String[] dependingFields )
    {
        Engine e = createEngine();

        try
        {
            WebUserInfoFactory.setWebUserInfo( (WebUserInfo)getHttpSession().getAttribute( "WebUserInfo" ) );
            e.setReportFile( reportFileName );

            for( int i = 0; i < dependingFields.length; i++ )
            {
                String promptName = dependingFields[ i ];
                e.getFields().getPromptField( promptName ).setPromptValueAsFormula( dependingFieldValues[ i ] );
            }

            PromptField field = e.getFields().getPromptField( fieldName );

            DefaultValue[] defaultValues = ( (CascadingValueProvider)field.getDefaultValueProvider() ).getDefaultValues();

            String[][] values = new String[ defaultValues.length ][ 2 ];

            int index = 0;
            for( DefaultValue defaultValue : defaultValues )
            {
                Object val = defaultValue.getValue();

                values[ index ][ 0 ] = PromptValueFormatter.format( val, field.getPromptType() );
                values[ index++ ][ 1 ] = defaultValue.getDescription();
            }

            return values;
        }
        catch( Exception e2 )
        {
            return new String[ 0 ][];
        }
    }

    /**
     * Creates the engine that is used to evaluate the possible values of a cascading field.
     * Can be overwritten by subclasses.
     *
     * @return the engine
     */
    protected Engine createEngine()
    {
        return new Engine();
    }

    /**
     * Returns the http session of the current request.
     *
     * @return the http session
     */
    protected HttpSession getHttpSession()
    {
        return getThreadLocalRequest().getSession();
    }
}
