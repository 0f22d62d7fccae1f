/*
 * Wraps a report run as a job for the thread job framework. runTask executes the supplied
 * runnable, while the other methods tell the framework about memory, swap, handles and naming. The
 * constructor starts the font cache for the current session, then builds the render session that
 * the job hands out. It also registers a finish listener that forwards the engine's progress to
 * this job's progress updater. terminate stops the report engine.
 */
package com.inet.report.renderer.base;

import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.report.AbstractReportEngine;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.i18n.Msg;
import com.inet.report.output.DocumentOutput;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * Job for rendering a report.
 *
 */
public class RenderJob implements Job<Void>
{

    private final Runnable runnable;

    private final AbstractReportEngine<?> report;

    /**
     * Created once in the constructor. getSession returns this same instance every time.
     */
    private final RenderSession renderSession;

    /**
     * Create a new instance.
     *
     * @param <T>      the type of the report engine
     * @param runnable the runnable
     * @param report   the report engine
     */
    public <T extends AbstractReportEngine<?>> RenderJob( Runnable runnable, AbstractReportEngine<T> report )
    {
        this.runnable = runnable;
        this.report = report;
        //init session
        SessionFontFactoryCache.startForCurrentSession();
        this.renderSession = new RenderSession( report );

        // Only progress is forwarded, as a total percentage. The finish callback does nothing.
        report.getEngine().addFinishListener( new EngineFinishListener()
        {
            @Override
            public void updateProgress( int totalPercentageProgress )
            {
                RenderJob.this.getProgressUpdater().updateProgress( totalPercentageProgress );
            }

            @Override
            public void engineFinish( EngineFinishEvent event )
            {
            }
        } );
    }

    public Void runTask() throws Exception
    {

        // The runnable has no result, so the job's Void result is always null.
        runnable.run();
        return null;
    }

    @Override
    public RunnableSession getSession()
    {
        return renderSession;
    }

    @Override
    public int estimatedMemory()
    {
        // No estimate is given up front; memorySize reports the actual use.
        return 0;
    }

    @Override
    public long memorySize()
    {

        // For a cached report, memory use comes from the cache. Otherwise it is summed from the
        // output's page, font and group tree bytes.
        ReportCacheKey id = report.getCacheKey();
        if( id != null )
        {
            return Cache.getCache().getMemoryUsage( id );
        }
        DocumentOutput out = report.getOutput();
        long memSize = 0;
        try
        {
            // Page numbers start at 1 and include getPageCount, while font indexes start at 0.
            for( int i = 1; i <= out.getPageCount(); i++ )
            {
                memSize += out.getPageData( i ).length;
            }
            for( int i = 0; i < out.getFontCount(); i++ )
            {
                memSize += out.getFontData( i ).length;
            }
            byte[] groupTree = out.getGroupTree();
            if( groupTree != null )
            {
                memSize += groupTree.length;
            }
        }
        catch( Throwable t )
        {
            //do not care
        }
        // If reading the output throws, the bytes counted before the failure are returned.
        return memSize;
    }

    @Override
    public String name()
    {
        return report.getReportLocation().toString();
    }

    @Override
    public long objectHandles()
    {

        DocumentOutput out = report.getOutput();
        if( out == null )
        {
            return 0;
        }
        // One handle per page and per font. Without output the count is 0.
        return out.getPageCount() + out.getFontCount();
    }

    @Override
    public long swapSize()
    {
        ReportCacheKey id = report.getCacheKey();
        if( id != null )
        {
            // Swap size is known only through the cache, so a report without a cache key reports
            // 0.
            return Cache.getCache().getSwapSize( id );
        }
        return 0;
    }

    @Override
    public void terminate( TerminatedBy reason )
    {
        // The stop message names the termination type.
        report.getEngine().stop( "Stopped by " + reason.getType() );
    }

    @Override
    public String jobType()
    {
        return Msg.getMsg( "renderJobTypeName" );
    }

    @Override
    public Object call() throws Exception
    {
        // Delegates to runTask, so both entry points run the same work.
        return runTask();
    }

}
