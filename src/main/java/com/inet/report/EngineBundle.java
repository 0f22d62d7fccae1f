package com.inet.report;

import com.inet.report.formula.VariableReferences;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.base.EngineStatisticsImpl;
import com.inet.report.renderer.doc.controller.DocumentWriterFactory;
import com.inet.report.renderer.doc.controller.RendererDocument;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A ReportGenerator that renders several report files one after the other into one document. All reports write
 * through the writer factory and the global variables of the first report; only the first report starts the document
 * and only the last one ends it (see {@link RendererDocument#setBundlePosition(boolean, boolean)}).
 */
public class EngineBundle implements ReportGenerator {

    private final ArrayList<Engine> engines = new ArrayList<Engine>();

    private final String format;

    private DocumentWriterFactory writerFactory;

    private VariableReferences variables;

    /**
     * Creates a report bundle for a document format.
     *
     * @param format the output format, one that the engine renders with a {@link RendererDocument}
     */
    public EngineBundle( String format ) {
        this.format = format;
    }

    /**
     * Adds a report to this bundle.
     *
     * @param reportUrl the location of the report file
     * @return the engine of the added report
     * @throws ReportException if the format can't be bundled or the report can't be loaded
     */
    public Engine addReportFile( String reportUrl ) throws ReportException {
        Engine engine;
        if( writerFactory == null ) {
            engine = new Engine( format );
            // Only a document renderer writes through a factory that later reports can share.
            if( !(engine.renderer instanceof RendererDocument) ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidOutFmt, format );
            }
            writerFactory = ((RendererDocument)engine.renderer).getWriterFactory();
            variables = engine.renderer.references;
        } else {
            engine = new Engine( writerFactory, variables );
        }
        engine.setReportFile( reportUrl );
        engines.add( engine );
        return engine;
    }

    /**
     * Returns the engines of the reports in their order.
     *
     * @return the engines
     */
    public java.util.List<Engine> getEngines() {
        return engines;
    }

    /**
     * Returns the first engine; it holds the pages of the whole document.
     *
     * @return the first engine
     * @throws ReportException if no report was added
     */
    public Engine getEngine0() throws ReportException {
        if( engines.size() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoRptFile );
        }
        return engines.get( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCachedPages( PagesList pages ) {
        if( engines.size() > 0 ) {
            engines.get( 0 ).setCachedPages( pages );
        }
    }

    /**
     * Runs the reports in their order. Each report must be finished before the next one writes into the shared
     * document.
     */
    @Override
    public void execute() throws ReportException {
        getEngine0();
        for( int i = 0; i < engines.size(); i++ ) {
            Engine engine = engines.get( i );
            ((RendererDocument)engine.renderer).setBundlePosition( i == 0, i == engines.size() - 1 );
            engine.execute();
            // getPageCount waits until the report is rendered completely.
            engine.getPageCount();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ReportException {
        return getEngine0().getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page ) throws ReportException {
        return getEngine0().getPageData( page );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public EngineStatistics getStatistics() {
        if( engines.size() == 0 ) {
            return new EngineStatisticsImpl();
        }
        return engines.get( 0 ).getStatistics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop( String errMsg ) {
        for( Engine engine : engines ) {
            engine.stop( errMsg );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties properties ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setUserProperties( properties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientLocale( @Nonnull Locale locale ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setClientLocale( locale );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopAfterPage( int pageStop ) {
        for( Engine engine : engines ) {
            engine.stopAfterPage( pageStop );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrompt( String name, String value ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setPrompt( name, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PromptField getPromptField( String name ) throws ReportException {
        for( Engine engine : engines ) {
            PromptField field = engine.getPromptField( name );
            if( field != null ) {
                return field;
            }
        }
        return null;
    }

    /**
     * Sets a prompt by its index. The index runs over the prompts of all reports in their order: with 2 prompts in the
     * first report, index 3 is prompt 1 of the second. An index beyond all prompts is ignored.
     */
    @Override
    public void setPrompt( String value, int index ) throws ReportException {
        int position = 0;
        for( Engine engine : engines ) {
            int count = engine.getFields().getPromptFieldsCount();
            if( index - position < count ) {
                engine.setPrompt( value, index - position );
                return;
            }
            position += count;
        }
    }

    /**
     * Sets a stored procedure parameter in every report, like {@link #setPrompt(String, String)}: each report counts
     * the index over its own stored procedure prompts.
     */
    @Override
    public void setSproc( String value, int index ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setSproc( value, index );
        }
    }
}
