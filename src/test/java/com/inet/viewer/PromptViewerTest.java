package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.report.Engine;
import com.inet.report.EngineRenderData;
import com.inet.report.ExportTestRun;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.viewer.i18n.Messages;

/**
 * A report with a prompt field is opened in the viewer: the first-commit prompt dialog asks for the value, and after
 * OK the report is run again with the entered value.
 */
public class PromptViewerTest
{
    /**
     * Allows windows when a display is there (the build runs tests headless): the prompt dialog is a window.
     */
    @BeforeAll
    static void display()
    {
        Assumptions.assumeTrue( System.getenv( "DISPLAY" ) != null, "needs a display" );
        System.setProperty( "java.awt.headless", "false" );
    }

    @Test
    public void promptDialogAnswersReport( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        Engine[] last = new Engine[1];
        Object[] value = new Object[1];
        // runs the report in this JVM as the viewer's data source; rendering skips the licence block as ExportTestRun does
        RenderData data = new EngineRenderData( "prompt.rpt" ) {
            @Override
            protected Engine checkEngine( Properties props ) throws ReportException {
                try {
                    Engine engine = ExportTestRun.create( "java" );
                    PromptField fruit = engine.getFields().addPromptField( "Fruit", "Fruit", Field.STRING );
                    engine.getArea( "RH" ).getSection( 0 ).addFieldElement( fruit, 0, 0, 3000, 300 );
                    engine.setSF( "{Items.Name} = {?Fruit}" );
                    // the report is made here, not read from its location (skip the report file); the prompt values are set
                    setEngineParams( engine, props, true );
                    value[0] = fruit.getValue();
                    last[0] = ExportTestRun.render( engine, null );
                    return last[0];
                } catch( ReportException e ) {
                    throw e;
                } catch( Exception e ) {
                    throw new IllegalStateException( e );
                }
            }
        };
        SwingReportViewer viewer = new SwingReportViewer();
        ReportView view = viewer.addNewReportView( data, true );

        JDialog dialog = null;
        for( int i = 0; i < 300 && dialog == null; i++ ) {
            Thread.sleep( 100 );
            for( Window window : Window.getWindows() ) {
                if( window instanceof JDialog && window.isShowing() && find( window, "promptDialog.inputBox" ) != null ) {
                    dialog = (JDialog)window;
                }
            }
        }
        assertNotNull( dialog, "no prompt dialog" );
        JTextField input = (JTextField)find( dialog, "promptDialog.inputBox" );
        AbstractButton ok = (AbstractButton)find( dialog, "promptDialog.OK" );
        SwingUtilities.invokeAndWait( () -> {
            input.setText( "Apple" );
            ok.doClick();
        } );

        for( int i = 0; i < 300 && view.getTotalPages() != 1; i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( 1, view.getTotalPages() );
        assertFalse( dialog.isShowing() );
        // the value reached the report as its prompt property and the report ran with it
        assertTrue( data.getReportProperty( "promptFruit" ).contains( "Apple" ), data.getReportProperty( "promptFruit" ) );
        assertEquals( "Apple", value[0] );
        // the record selection with the prompt keeps the one row of the entered fruit
        assertEquals( 1, last[0].getRecordCount() );
    }

    /**
     * A date range prompt gets the special date range editor: its preset (last month) is stored as an inclusive day
     * range, and a from/to range that ends before it starts is refused and keeps the stored value.
     */
    @Test
    public void dateRangePromptStoresPresetAndRefusesReversedRange() throws Exception
    {
        PromptData data = new PromptData( "Period", null, "", new String[0], null, PromptData.DATE, false, true, false,
                                          true, false, false, null, null, null );
        SwingUtilities.invokeAndWait( () -> {
            JDialog dialog = new JDialog();
            PromptComponent editor = SwingViewerUtils.createPromptPanel( dialog, data );
            dialog.add( editor.getPanel() );
            assertTrue( editor instanceof DateRangePrompt, editor.getClass().getName() );
            assertEquals( null, editor.getTitle() );
            RangePromptValue month = (RangePromptValue)data.getSetValues();
            LocalDate first = LocalDate.now().withDayOfMonth( 1 );
            assertEquals( first.minusMonths( 1 ), day( month.getFrom() ) );
            assertEquals( first.minusDays( 1 ), day( month.getTo() ) );
            assertTrue( month.isFromInclusive() && month.isToInclusive() );

            ((AbstractButton)find( dialog, "daterange.radioFromTo" )).doClick();
            ((JTextField)find( dialog, "daterange.dfFrom" )).setText( PromptValue.DATEFORMAT.format( new java.util.Date() ) );
            ((JTextField)find( dialog, "daterange.dfTo" )).setText( PromptValue.DATEFORMAT.format( new java.util.Date( 0 ) ) );
            assertEquals( Messages.getMsg( "prompt.upperMustBeHigher" ), editor.getTitle() );
            assertSame( month, data.getSetValues() );
            dialog.dispose();
        } );
    }

    /**
     * A multi-value input without choices is a plain text field; setting a value shows its text.
     */
    @Test
    public void multiValueInputWithoutChoicesTakesValue() throws Exception
    {
        SwingUtilities.invokeAndWait( () -> {
            PromptInputPanel input = new PromptInputPanel( false, false, PromptData.STRING, false, true );
            TypedPromptValue value = new TypedPromptValue( "Apple", "", PromptData.STRING );
            input.setPromptValue( value );
            assertEquals( value.toString(), input.getText() );
        } );
    }

    /**
     * A list value with a blank before its bracket, as left after the formula prefix, is read as a list.
     */
    @Test
    public void listValueAfterBlankIsParsed()
    {
        PromptData data = new PromptData( "Count", null, "", new String[0], null, PromptData.NUMBER, true, false, true,
                                          true, false, false, null, null, null );
        PromptValue value = data.parsePromptValue( "formula: [1,2]" );
        assertTrue( value instanceof PromptValueList, String.valueOf( value ) );
        assertEquals( 2, ((java.util.Vector)value.getValue()).size() );
    }

    /**
     * A range prompt that also takes single values, with a single and a range default, shows the range default in its
     * from and to fields: the range read from the panel is that default.
     */
    @Test
    public void rangePanelShowsRangeDefault() throws Exception
    {
        PromptData data = new PromptData( "Count", null, "", new String[] { "5", "1 to 10" }, null, PromptData.NUMBER, true, true,
                                          false, true, false, false, "", null, null );
        RangePromptValue preset = (RangePromptValue)data.getDefaultValueList().get( 1 );
        SwingUtilities.invokeAndWait( () -> {
            try {
                RangePromptValue range = new RangePromptPanel( new JDialog(), data ).getRangeValue();
                assertEquals( preset.getFrom().getValue(), range.getFrom().getValue() );
                assertEquals( preset.getTo().getValue(), range.getTo().getValue() );
            } catch( Exception e ) {
                throw new AssertionError( e );
            }
        } );
    }

    /**
     * A date prompt whose pattern holds quoted text, as a locale's short date may ("d.MM.yy 'г'."), marks invalid
     * input as an error.
     */
    @Test
    public void invalidDateWithQuotedPatternShowsError() throws Exception
    {
        SimpleDateFormat primary = (SimpleDateFormat)PromptValue.DATEFORMAT.getPrimaryFormat();
        String pattern = primary.toPattern();
        primary.applyPattern( "d.MM.yy 'г'." );
        JFrame frame = new JFrame();
        try {
            SwingUtilities.invokeAndWait( () -> {
                JTextField field = new JTextField( 10 );
                frame.add( field );
                frame.pack();
                frame.setVisible( true );
                new RealtimeValidationPopup( field, null, PromptData.DATE, false );
                field.setText( "x" );
                assertEquals( RealtimeValidationPopup.LAYOUT_ERROR_BACKGROUND, field.getBackground() );
            } );
        } finally {
            primary.applyPattern( pattern );
            SwingUtilities.invokeAndWait( frame::dispose );
        }
    }

    private static LocalDate day( TypedPromptValue value )
    {
        return ((Calendar)value.getValue()).toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    private static Component find( Component c, String name )
    {
        if( name.equals( c.getName() ) ) {
            return c;
        }
        if( c instanceof Container ) {
            for( Component child : ((Container)c).getComponents() ) {
                Component found = find( child, name );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }
}
