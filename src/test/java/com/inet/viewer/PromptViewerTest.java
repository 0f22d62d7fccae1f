package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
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
