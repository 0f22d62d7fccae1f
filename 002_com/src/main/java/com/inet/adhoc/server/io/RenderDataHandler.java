package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.lib.util.DotNetUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A handler for preview requests which invokes the requested methods on the render data.
 *
 *
 */
public class RenderDataHandler implements RequestHandler {

    private final Map<Integer, RenderData> renderDataById = new HashMap<Integer, RenderData>();

    private Locale userLocale = Locale.getDefault();

    private static final Pattern messagePattern = Pattern.compile("(\\w+\\.)+\\w+");//$NON-NLS-1$

    private final RenderData renderData;

    /**
     *
     * @param renderData The render data used to read/create the preview.
     */
    public RenderDataHandler( RenderData renderData )
    {
        this.renderData = renderData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest( IRequest request )
    {
        HashMap<String, XMLSerializable> properties = request.getProperties();
        int renderDataId =
                properties.get( "KEY_VIEWER_RENDERDATA_ID" ) != null //$NON-NLS-1$
                        ? ( (XMLSerializableInteger)properties.get( "KEY_VIEWER_RENDERDATA_ID" )).getValue() //$NON-NLS-1$
                        : 0;
        RenderData rData = renderDataById.get(renderDataId);
        if(rData == null) {
            renderDataById.clear();
            rData = renderData;
            renderDataById.put(renderDataId, renderData);
        }
        String methodName = null;

        // order the properties and analyze it for method name and the type, name and value of the parameters
        List<String> sortedKeys = Arrays.asList(properties.keySet().toArray(new String[0]));
        Collections.sort(sortedKeys);
        List<XMLSerializable> params = new ArrayList<XMLSerializable>();
        for (String key : sortedKeys) {
            if (key.equals("KEY_VIEWER_METHOD_NAME")) //$NON-NLS-1$
                methodName = ((XMLSerializableString)properties.get( key )).getValue();
            else if (key.startsWith("KEY_VIEWER_METHOD_PARAM")) //$NON-NLS-1$
                params.add(properties.get( key ));
        }

        Class<?>[] paramTypes = toParamClasses(params);
        Object[] paramValue = toInvokeArgs(params);

        try {
            // invoke the method on the render data object with the name/
            // values from the properties.
            if(DotNetUtils.isDotNet() && methodName != null)
            {
                methodName = methodName.substring( 0, 1 ).toUpperCase() + methodName.substring( 1 );
            }
            if("getCopy".equalsIgnoreCase(methodName)) {
                Method method = RenderData.class.getMethod(methodName);
                RenderData renderDataCopy = (RenderData)method.invoke( rData );
                renderDataById.put((Integer)paramValue[0], renderDataCopy);
                } else {
                Method method = RenderData.class.getMethod( methodName, paramTypes );
                Object returnValue;
                if(paramValue.length > 0) {
                    returnValue = method.invoke( rData, paramValue );
                } else {
                    returnValue = method.invoke( rData );
                }

                // wrap the return value
                XMLSerializable xmlReturnValue = toXmlResult( method.getReturnType(), returnValue );
                if( xmlReturnValue != null )
                {
                    properties.put( "KEY_VIEWER_METHOD_RETURN_VALUE", xmlReturnValue ); //$NON-NLS-1$
                }
            }

        } catch( Exception ex ) {
            String message = ex.getMessage();
            Throwable th = ex.getCause();

            if( th == null && ex instanceof InvocationTargetException )
            {
                th = ((InvocationTargetException)ex).getTargetException();
            }
            if(th instanceof ViewerException && ((ViewerException)th).isNeedPrompts())
            {
                return new ErrorResponse( request, th );
            }
            if(BaseUtils.isWarning())
            {
                BaseUtils.warning( ex );
            }
            while (th != null && th.getCause() != null && !(th instanceof ReportException))
            {
                th = th.getCause();
                message = th.getMessage();
            }
            if(th instanceof ReportException)
            {
                message = th.toString();
            }
            if (th instanceof FileNotFoundException) {
                if (th.getMessage().toLowerCase().contains(".dataview")) { //$NON-NLS-1$
                    return new ErrorResponse(request, ex, ErrorCodes.dbViewRemoved, userLocale);
                } else {
                    return new ErrorResponse(request, ex, ErrorCodes.layoutRemoved, userLocale);
                }
            } else if(th instanceof IllegalStateException && message != null && messagePattern.matcher(message).matches()) {
                return new ErrorResponse(request, ex, Msg.getMsg(userLocale, message));
            }

            return new ErrorResponse( request, th );
        }

        // return the properties with the result
        Response response = new Response( null, null, null, properties );
        return response;
    }

    /**
     * Creates an XMLSerializable from the given return type.
     * @param returnType The return type of the invoked method
     * @param returnValue The return value to wrap as an XMLSerializable (may be an array)
     * @return An XMLSerializable for the given data or null if the return value is null.
     */
    private XMLSerializable toXmlResult( Class<?> returnType, Object returnValue )
    {
        if( returnValue == null ) {
            return null;
        }
        if( returnType == String.class ) {
            return new XMLSerializableString( (String)returnValue );
        }
        if( returnType == int.class ) {
            return new XMLSerializableInteger( "" + (Integer)returnValue );
        }
        if( returnType == boolean.class ) {
            return new XMLSerializableBoolean( "" + ( (Boolean)returnValue ).booleanValue() );
        }
        if( returnType == byte[].class ) {
            return new XMLSerializableByteArray( (byte[])returnValue );
        }
        if( returnType == Properties.class ) {
            return new XMLSerializableProperties( (Properties)returnValue );
        }
        if(returnType == Void.class)
        {
            // should never happen
            return null;
        }
        throw new IllegalStateException( "unknown parameter type " + returnType );
    }

    /**
     * Creates method arguments for the given parameters.
     * @param params The parameter for the method call
     * @return The arguments for the given parameters.
     */
    private Object[] toInvokeArgs( List<XMLSerializable> params )
    {
        List<Object> result = new ArrayList<Object>();
        for( XMLSerializable param : params ) {
            result.add( toParamValue( param ) );
        }
        return result.toArray( new Object[0] );
    }

    /**
     * Get the invoke argument for the given XMLSerializable
     * @param xml The xml value
     * @return The argument for the given value
     */
    private Object toParamValue( XMLSerializable xml )
    {
        if( xml instanceof XMLSerializableString ) {
            return ( (XMLSerializableString)xml ).getValue();
        }
        if( xml instanceof XMLSerializableInteger ) {
            return ( (XMLSerializableInteger)xml ).getValue();
        }
        if( xml instanceof XMLSerializableBoolean ) {
            return ( (XMLSerializableBoolean)xml ).getValue();
        }
        if( xml instanceof XMLSerializableByteArray ) {
            return ( (XMLSerializableByteArray)xml ).getValue();
        }
        if( xml instanceof XMLSerializableProperties ) {
            return ( (XMLSerializableProperties)xml ).getValue();
        }
        throw new IllegalStateException( "unknown parameter type " + xml.getClass() );
    }

    /**
     * Creates parameters classes (for a method lookup) for the given parameters.
     * @param params The parameter for the method call
     * @return The classes for the given parameters.
     */
    private Class<?>[] toParamClasses( List<XMLSerializable> params )
    {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for( XMLSerializable param : params ) {
            result.add( toParamClass( param ) );
        }
        return result.toArray( new Class<?>[0] );
    }

    /**
     * Get the param class for the given XMLSerializable
     * @param xml The xml value
     * @return the param class
     */
    private Class<?> toParamClass( XMLSerializable xml )
    {
        if( xml instanceof XMLSerializableString ) {
            return String.class;
        }
        if( xml instanceof XMLSerializableInteger ) {
            return int.class;
        }
        if( xml instanceof XMLSerializableBoolean ) {
            return boolean.class;
        }
        if( xml instanceof XMLSerializableByteArray ) {
            return byte[].class;
        }
        if( xml instanceof XMLSerializableProperties ) {
            return Properties.class;
        }
        throw new IllegalStateException( "unknown parameter type " + xml.getClass() );
    }

    /**
     * Set user locale for messages of this session.
     * @param userLocale Locale.
     */
    public void setUserLocale(Locale userLocale) {
    	this.userLocale = userLocale;
    }
}
