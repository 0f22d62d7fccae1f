package com.inet.report.schedule;

/**
 * The CacheAction renders the reports of the executed task without sending or saving them.<br>
 * The CacheAction can be used to fill the report cache without sending or saving any reports.
 */
public class CacheAction extends ScheduleAction
{
    private boolean renderAllFormats = false;

    /**
     * Renders every report of the executed task but never sends or stores the result, so the only
     * lasting effect is what rendering leaves in the report cache.
     */
    public void action( final ExecutedTask task )
    {
        if( isRenderAllFormats() )
        {
            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.cacheaction.render_all_formats" ) );

            // The second argument chooses the rendering mode: 4 when the all-formats property is
            // set, 0 otherwise.
            Messages.renderReports( task, 4 );
        }
        else
        {
            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.cacheaction.render_format" ) );

            Messages.renderReports( task, 0 );
        }
    }

    /**
     * Query the value of the property that will enforce rendering in all formats.
     */
    public boolean isRenderAllFormats()
    {
        return renderAllFormats;
    }

    /**
     * If the property is set to true, the action will cause all reports to be rendered in
     * all formats.
     */
    public void setRenderAllFormats( boolean renderAllFormats )
    {
        this.renderAllFormats = renderAllFormats;
    }

    public String toString()
    {
        // The base description is appended on its own line only when it is non-empty, so no
        // trailing newline appears.
        boolean something = super.toString().length() > 0;
        StringBuffer sb = new StringBuffer();

        sb.append( "[CacheAction] " );
        sb.append( "renderAllFormats=" );
        sb.append( renderAllFormats );
        sb.append( something ? ( "\n" + super.toString() ) : "" );
        return sb.toString();
    }

}
