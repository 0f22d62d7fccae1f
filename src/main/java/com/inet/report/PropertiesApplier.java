package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.renderer.thread.ThreadPool;

import java.util.Properties;

/**
 * Applies request properties to report generators and gives the prompt handling access to the prompt values and the
 * value formatting of the engine.
 */
@InternalApi
public class PropertiesApplier
{
    /**
     * Applies the properties of a request to a generator: user properties, locale, and the prompt values given by index
     * or name.
     *
     * @param generator an engine or a bundle of engines
     * @param props the request properties
     * @throws ReportException if a value can't be applied
     */
    public static void applyProperties( ReportGenerator generator, Properties props ) throws ReportException
    {
        Utils.setReportParams( generator, props );
    }

    /**
     * Resets a prompt to the state without a value, so the engine asks for it again.
     *
     * @param promptField the prompt
     * @throws ReportException if the prompt can't be reset
     */
    public static void resetPromptValue( PromptField promptField ) throws ReportException
    {
        promptField.value = null;
        promptField.valueSet = false;
    }

    /**
     * The renderer of an engine, with which the values of its elements are formatted.
     *
     * @param engine the engine
     * @return the renderer of the engine
     */
    public static RendererBase getContext( Engine engine )
    {
        return engine.renderer;
    }

    /**
     * Formats a value with the format properties of an element, as the element shows it in the report. Outside of a
     * rendering this runs in a render session of the given renderer.
     *
     * @param valueElement the element
     * @param context the renderer of the element's engine
     * @param value the value to format
     * @return the formatted value
     */
    public static String formatElementValue( AbstractValueElement valueElement, RendererBase context, Object value )
    {
        if( SessionLocator.exists() )
        {
            return valueElement.formatElement( context, value );
        }
        // outside of a rendering the formats are read from a render session of the engine's renderer
        try
        {
            return ThreadPool.execute( () -> valueElement.formatElement( context, value ), new RenderSession( context ) );
        }
        catch( RuntimeException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
