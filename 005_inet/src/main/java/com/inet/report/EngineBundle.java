/*
 * Combines several reports into one output document: each added report gets its own Engine, and
 * engines after the first share the first one's render controller and formula context. execute()
 * first checks the prompts of every engine, then runs the engines in insertion order, handing one
 * document output from engine to engine and telling each controller whether it is first or last
 * and how many pages come before it. Page queries and statistics are answered by the first engine.
 * Stop, locale, user properties and prompt values are forwarded to the engines already added, so
 * reports must be added before those calls to receive them.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.FormulaContext3;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.base.EmptyStatistics;
import com.inet.report.renderer.doc.controller.DocumentController;
import com.inet.report.renderer.doc.controller.RenderController;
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
 * Group multiple reports into a single one.
 */
@PublicApi
public class EngineBundle implements ReportGenerator {
    /**
     * All engines this bundle consist of.
     */
    private final ArrayList<Engine> engines = new ArrayList<Engine>();

    /**
     * Fixed at construction, with "java" used when null; only the first engine is created from it,
     * and later engines reuse the first engine's controller instead.
     */
    private final String format;

    /**
     * Stays null until the first addReportFile call, so it also marks whether the first engine
     * exists yet.
     */
    private RenderController renderController;

    private FormulaContext3 formulaContext;

    private DocumentOutput documentOutput;

    /**
     * Also used to narrow the enabled formats of the first report in addReportFile.
     */
    private static String[] supportedFormats =
        new String[]{"java", "htm", "html", "htm.zip", "pdf", "ps", "txt", "rtf", "jar", "png", "jpeg", "jpg", "gif",
            "bmp", "xlsx", "ods"};

    /**
     * Constructor.
     *
     * @param format Output format to be used.
     * @throws ReportException if the format is not supported
     */
    public EngineBundle( String format ) throws ReportException
    {
        // The "java" fallback is in supportedFormats, so a null format always passes the check
        // below.
        if( format == null ) {
            format = "java";
        }
        this.format = format;

        // Exact, case-sensitive match, so "PDF" is rejected while "pdf" is accepted.
        if( Arrays.asList( supportedFormats ).contains( format ) ) {
            return;
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, format );
    }

    /**
     * Add another rpt report to this bundle.
     */
    public Engine addReportFile( String reportUrl ) throws ReportException
    {
        Engine engine;
        if( renderController == null ) {
            engine = new Engine( format );
            // The bundle needs the document controller's render controller to share it; a format
            // whose engine has another controller type is rejected here.
            if( !(engine.controller instanceof DocumentController) ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, format );
            }
            DocumentController documentController = (DocumentController)engine.controller;
            renderController = documentController.getRenderController();
            formulaContext = documentController.formulaContext;
        } else {
            // Later engines are built on the shared render controller and formula context so they
            // render into the same document as the first.
            engine = new Engine( renderController, formulaContext );
        }
        engine.setReportFile( reportUrl );
        // Only the first report's enabled formats are narrowed; for example enabled {"pdf","xls"}
        // becomes {"pdf"}, and a null list becomes the full supported list.
        if( engines.size() == 0 ) {
            // restrict the enabled formats of the first report to the formats supported by the bundle
            ReportProperties reportProperties = engine.getReportProperties();
            String[] enabledFormats = reportProperties.getEnabledFormats();
            if( enabledFormats == null ) {
                reportProperties.setEnabledFormats( supportedFormats );
            } else {
                ArrayList<String> list = new ArrayList<String>();
                list.addAll( Arrays.asList( enabledFormats ) );
                list.retainAll( Arrays.asList( supportedFormats ) );
                reportProperties.setEnabledFormats( list.toArray( new String[list.size()] ) );
            }
        }
        engines.add( engine );
        return engine;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setDocumentOutput( DocumentOutput documentOutput )
    {
        this.documentOutput = documentOutput;
    }

    private void verifyPrompts() throws PromptRequestException, ReportException
    {
        // The first engine that needs prompts ends the loop; the catch replaces its single request
        // with one carrying the prompts of all engines, so all values can be answered at once.
        try {
            for( Engine e : engines ) {
                EngineUtils.checkPrompts( e, false );
            }
        } catch( PromptRequestException pre ) {
            // request the prompts of all engines together
            throw new PromptRequestException( "NeedPrompts", -601, createPrompts() );
        }
    }

    @Nonnull
    Prompt[] createPrompts()
    {
        // Keyed by prompt name in insertion order: a prompt with the same name in a later engine
        // replaces the earlier one but keeps the position where that name first appeared.
        LinkedHashMap<String, Prompt> promptsMap = new LinkedHashMap<>();
        for( Engine engine : engines ) {
            Prompt[] prompts = ReportHelpers.createSerializablePrompts( engine );
            for( Prompt prompt : prompts ) {
                String key = prompt.getName();
                promptsMap.put( key, prompt );
            }
        }
        return promptsMap.values().toArray( new Prompt[promptsMap.size()] );
    }

    /**
     * @see Engine#execute()
     */
    @Override
    public void execute() throws ReportException
    {
        // Runs before any engine executes, so a missing prompt fails the bundle before any output
        // is written.
        verifyPrompts();
        int pageStartIndex = 0;
        for( int i = 0; i < engines.size(); i++ ) {
            Engine engine = engines.get( i );

            // ensure they all write to the same document
            engine.documentOutput = documentOutput;
            DocumentController documentController = (DocumentController)engine.controller;

            // Only the first engine is marked first and only the final one last; with a single
            // report both flags are true.
            documentController.setFirstAndLast( i == 0, i == engines.size() - 1 );
            // The offset is minus the pages written by earlier engines; with page counts 3 and 5,
            // the second engine gets -3 and a third gets -8.
            documentController.pageOffset = -pageStartIndex;
            engine.execute();

            pageStartIndex += engine.getDocumentPageCount();
            // Takes back the output the engine ended with, so the next engine keeps writing into
            // the same document.
            documentOutput = engine.documentOutput;
        }
    }

    /**
     * Engine of the main report.
     *
     * @return engine
     * @throws ReportException if no report was added
     */
    public Engine getEngine0() throws ReportException
    {
        if( engines.size() == 0 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoRptFile );
        }
        return engines.get( 0 );
    }

    /**
     * @return all engines
     */
    public List<Engine> getEngines()
    {
        return Collections.unmodifiableList( engines );
    }

    /**
     * @see Engine#getPageCount()
     */
    @Override
    public int getPageCount() throws ReportException
    {
        // Counts only the first engine's pages, not the sum over all engines.
        return getEngine0().getPageCount();
    }

    /**
     * @see Engine#getPageData(int)
     */
    @Override
    public byte[] getPageData( int nPage ) throws ReportException
    {
        // Pages are looked up in the first engine only.
        return getEngine0().getPageData( nPage );
    }

    /**
     * Stop the execution.
     *
     * @param reason
     */
    @Override
    public void stop( String reason )
    {
        // Each engine is stopped in turn, including ones that have not run yet.
        for( Engine engine : engines ) {
            engine.stop( reason );
        }
    }

    @Nonnull
    @Override
    public EngineStatistics getStatistics()
    {
        // With no report added, an empty statistics object is returned instead of the exception
        // getEngine0 would throw.
        if( engines.size() == 0 ) {
            return new EmptyStatistics();
        }
        return engines.get( 0 ).getStatistics();
    }

    /**
     * @see Engine#setUserProperties(java.util.Properties)
     * @param props
     * @throws ReportException
     */
    @Override
    public void setUserProperties( Properties props ) throws ReportException
    {
        for( Engine engine : engines ) {
            engine.setUserProperties( props );
        }
    }

    /**
     * @see Engine#setClientLocale(java.util.Locale)
     * @param locale
     * @throws ReportException
     */
    @Override
    public void setClientLocale( @Nonnull Locale locale ) throws ReportException
    {
        for( Engine engine : engines ) {
            engine.setClientLocale( locale );
        }
    }

    /**
     * Stop after page number is reached.
     *
     * @param nPage page number
     */
    @Override
    public void stopAfterPage( int nPage )
    {
        for( Engine engine : engines ) {
            engine.stopAfterPage( nPage );
        }
    }

    /**
     * Set prompt for a field.
     *
     * @param fieldName
     * @param promptInput
     * @throws ReportException
     * @see Engine#setPrompt(java.lang.String, java.lang.String)
     */
    @Override
    public void setPrompt( String fieldName, String promptInput ) throws ReportException
    {
        for( Engine engine : engines ) {
            // The value goes to every engine, so a prompt name used by several reports gets the
            // same input in all of them.
            engine.setPrompt( fieldName, promptInput );
        }
    }

    /**
     * Get prompt field by name.
     *
     * @param name
     * @return prompt field
     * @throws ReportException
     * @see Engine#getPromptField(String)
     */
    @Override
    public PromptField getPromptField( String name ) throws ReportException
    {
        // The first engine, in insertion order, that knows the name wins; null when none does.
        for( Engine engine : engines ) {
            PromptField field = engine.getPromptField( name );
            if( field != null ) {
                return field;
            }
        }
        return null;
    }

    /**
     * Set prompt for a field.
     *
     * @param promptInput
     * @param fieldIndex
     * @throws ReportException
     * @see Engine#setPrompt(String, int)
     */
    @Override
    public void setPrompt( String promptInput, int fieldIndex ) throws ReportException
    {
        // fieldIndex counts prompt fields across all engines in order; with counts 2 and 3, index
        // 3 skips the first engine (count becomes 2) and sets index 1 in the second. An index past
        // the total sets nothing and raises no error.
        int count = 0;
        for( Engine engine : engines ) {
            Fields fields = engine.getFields();
            int index = fieldIndex - count;
            if( fields.getPromptFieldsCount() > index ) {
                engine.setPrompt( promptInput, index );
                break;
            }
            count += fields.getPromptFieldsCount();
        }

    }

}
