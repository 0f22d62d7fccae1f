package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.base.DefaultEngineStatistics;
import com.inet.report.renderer.doc.controller.DocumentRenderContext;
import com.inet.report.renderer.doc.controller.DocumentRenderController;
import com.inet.report.util.EngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A ReportGenerator that uses the results of many single report files merged into one.
 * 
 */
@PublicApi
public class EngineBundle implements ReportGenerator {

    /**
     * All engines after the first share the first engine's render context and formula engine, so
     * they render into one combined document.
     */
    private final ArrayList<Engine> engines = new ArrayList<Engine>();

    private final String format;

    private DocumentRenderContext controller;

    private FormulaEngine formulaEngine;

    private DocumentOutput documentOutput;

    private static String[] supportedFormats = new String[] { "java", "htm", "html", "htm.zip", "pdf", "ps", "txt", "rtf", "jar",
                                                              "png", "jpeg", "jpg", "gif", "bmp", "xlsx", "ods" };

    /**
     * Creates a report bundle. The specified format should be one of the supported formats of a report output.
     * 
     * @param format the output format
     * @throws ReportException if the format is invalid
     */
    public EngineBundle( String format ) throws ReportException {
        // A null format falls back to "java"; any other format must appear in supportedFormats.
        if( format == null ) {
            format = "java";
        }
        this.format = format;
        if( !Arrays.asList( supportedFormats ).contains( format ) ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, format );
        }
    }

    /**
     * Adds a report to this bundle.
     * 
     * @param filePath the file name of the report file to add.
     * @return the report engine for the added report.
     * @throws ReportException if the report cannot be loaded.
     */
    public Engine addReportFile( String filePath ) throws ReportException {
        Engine engine;
        if( controller == null ) {
            engine = new Engine( format );
            // Only a document render controller provides the shared context, so other output types
            // cannot be bundled.
            if( engine.renderController instanceof DocumentRenderController ) {
                DocumentRenderController documentCotrollerBase = (DocumentRenderController)engine.renderController;
                controller = documentCotrollerBase.getContext();
                formulaEngine = documentCotrollerBase.formulaEngine;
            } else {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, format );
            }
        } else {
            engine = new Engine( controller, formulaEngine );
        }
        engine.setReportFile( filePath );
        // Only the first report's enabled formats are restricted to the formats a bundle supports.
        if( engines.size() == 0 ) {
            ReportProperties reportProperties = engine.getReportProperties();
            String[] formats = reportProperties.getEnabledFormats();
            if( formats == null ) {
                reportProperties.setEnabledFormats( supportedFormats );
            } else {
                ArrayList<String> nf = new ArrayList<String>();
                nf.addAll( Arrays.asList( formats ) );
                nf.retainAll( Arrays.asList( supportedFormats ) );
                reportProperties.setEnabledFormats( nf.toArray( new String[nf.size()] ) );
            }
        }
        engines.add( engine );
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocumentOutput( DocumentOutput output ) {
        this.documentOutput = output;
    }

    /**
     * Checks all reports if prompt needs to be changed.
     * 
     * @throws PromptRequestWarning if prompt needs to be changed
     * @throws ReportException if data can be loaded.
     */
    private void checkPrompts() throws PromptRequestWarning, ReportException {
        try {
            for( Engine engine : engines ) {
                EngineUtils.checkPrompts( engine, false );
            }
        } catch( PromptRequestWarning exception ) {
            // Prompts of all reports are gathered into one request so the user answers them in one
            // pass.
            throw new PromptRequestWarning( "NeedPrompts", -601, collectPrompts() );
        }
    }

    /**
     * Get all prompts of all reports combined to one prompt.
     * 
     * @return the prompts that this report needs to be defined.
     */
    @Nonnull
    Prompt[] collectPrompts() {
        LinkedHashMap<String, Prompt> prompts = new LinkedHashMap<String, Prompt>();
        for( Engine engine : engines ) {
            Prompt[] enginePropmts = SummaryFieldUtils.createSerializablePrompts( engine );
            for( Prompt prompt : enginePropmts ) {
                // Prompts sharing a name collapse into one entry; the later report's prompt
                // replaces the earlier one but keeps the first position in the order.
                prompts.put( prompt.getName(), prompt );
            }
        }
        return prompts.values().toArray( new Prompt[prompts.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws ReportException {
        checkPrompts();
        int pageOffset = 0;
        for( int i = 0; i < engines.size(); i++ ) {
            Engine engine = engines.get( i );
            engine.output = documentOutput;
            DocumentRenderController controller = (DocumentRenderController)engine.renderController;
            // Marks the first and last engine, which is what lets the separate reports join into
            // one output document.
            controller.setOutputFlags( i == 0, i == engines.size() - 1 );
            // The negative offset makes each report's page numbers continue from the pages already
            // rendered by earlier reports.
            controller.pageNumberOffset = -pageOffset;
            engine.execute();
            pageOffset += engine.getDocumentPageCount();
            // Carries the output forward so the next engine writes into the same document.
            documentOutput = engine.output;
        }
    }

    /**
     * Get the first engine.
     * 
     * @return the first engine
     * @throws ReportException if there is no file loaded
     */
    public Engine getEngine0() throws ReportException {
        if( engines.size() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoRptFile );
        }
        return engines.get( 0 );
    }

    /**
     * Get all loaded engines.
     * 
     * @return the list of all engines
     */
    public List<Engine> getEngines() {
        return Collections.unmodifiableList( engines );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ReportException {
        // Page count and page data come only from the first engine.
        return getEngine0().getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int number ) throws ReportException {
        return getEngine0().getPageData( number );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop( String reason ) {
        for( Engine engine : engines ) {
            engine.stop( reason );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public EngineStatistics getStatistics() {
        if( engines.size() == 0 ) {
            return new DefaultEngineStatistics();
        }
        return engines.get( 0 ).getStatistics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties prop ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setUserProperties( prop );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientLocale( @Nonnull Locale clientLocale ) throws ReportException {
        for( Engine engine : engines ) {
            engine.setClientLocale( clientLocale );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopAfterPage( int pageNo ) {
        for( Engine engine : engines ) {
            engine.stopAfterPage( pageNo );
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
     * {@inheritDoc}
     */
    @Override
    public void setPrompt( String value, int index ) throws ReportException {
        // The index runs across the prompts of all reports in order; for example, with 2 prompts
        // in the first report, index 3 selects prompt 1 of the second. An index beyond all prompts
        // is ignored.
        int position = 0;
        for( Engine engine : engines ) {
            Fields fields = engine.getFields();
            int localIndex = index - position;
            if( fields.getPromptFieldsCount() > localIndex ) {
                engine.setPrompt( value, localIndex );
                return;
            }
            position += fields.getPromptFieldsCount();
        }
    }

}
