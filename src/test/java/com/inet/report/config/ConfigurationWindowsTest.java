/*
 * Drives the configuration windows through their real Swing components. Each test opens a window,
 * finds its parts by class or by component name with find(), acts on them on the event dispatch
 * thread, and then checks the saved files, the stored data sources or the messages shown. Calls
 * that return only when their window closes run on a thread of their own: the test thread polls
 * for the window with showing() and joins that thread once the window is closed. Clicks that open
 * a modal dialog are posted with invokeLater, so the event dispatch thread is free while the test
 * waits for that dialog. All tests share one temporary folder, set up in display(), for their
 * properties files and preferences.
 */
package com.inet.report.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.TableSorter;
import com.inet.report.License;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.swing.DataSourceEditor;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.DefaultDataSourceDialog;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.configuration.view.ConfigEditPanel;
import com.inet.report.configuration.view.PopupButton;
import com.inet.report.configuration.view.ToastLabel;

/**
 * The configuration windows that need a display (the tests are skipped without DISPLAY, e.g. run them under Xvfb): the AWT
 * properties editor, the data-source manager dialog and the panel that manages the configurations.
 */
public class ConfigurationWindowsTest
{
    /**
     * Static because display() and every test use the same folder, and JUnit creates it once for
     * the class.
     */
    @TempDir
    static Path dir;

    /**
     * Allows windows when a display is there (the build runs tests headless), and keeps the preferences in a temporary folder.
     */
    @BeforeAll
    static void display() throws Exception
    {
        // A failed assumption in a @BeforeAll method skips every test of the class, not just the
        // first one.
        Assumptions.assumeTrue( System.getenv( "DISPLAY" ) != null, "needs a display" );
        // This property only has an effect if it is set before AWT first checks for headless mode,
        // so it must run before any window is created.
        System.setProperty( "java.awt.headless", "false" );
        // File-based preferences keep system preferences in a .systemPrefs folder under the system
        // root, so that folder has to exist beforehand.
        Files.createDirectories( dir.resolve( "system/.systemPrefs" ) );
        // Anything the tests store through java.util.prefs, such as user-scope data sources, goes
        // to the temporary folder instead of the real user's preferences.
        System.setProperty( "java.util.prefs.systemRoot", dir.resolve( "system" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "user" ).toString() );
    }

    /**
     * The AWT editor reads a properties file and saves a changed licence key into it, keeping the other values; the key is
     * not accepted: the cache/cluster dialog gets the mode for no licence (memory cache only).
     */
    @Test
    public void propertiesEditorSavesKey() throws Exception
    {
        Path file = dir.resolve( "crystalclear.properties" );
        // The empty licensekey value is what the editor first reports, and listener.port is the
        // unrelated value that must survive the save.
        Files.writeString( file, "licensekey=\nlistener.port=9000\n" );
        Main editor = new Main( file.toString() );
        assertEquals( "", editor.getLicenseKey() );
        // setLicenseKey writes the file by itself; the next test reads the file without calling
        // dispose first.
        editor.setLicenseKey( "ABCD-1234" );
        editor.dispose();

        // The file is read back with plain java.util.Properties, so the check does not depend on
        // how the editor parses its own output.
        Properties saved = new Properties();
        try( Reader reader = Files.newBufferedReader( file ) )
        {
            saved.load( reader );
        }
        assertEquals( "ABCD-1234", saved.getProperty( "licensekey" ) );
        assertEquals( "9000", saved.getProperty( "listener.port" ) );
        // A new editor on the same file reads the saved key, which shows the file was actually
        // written and can be parsed again.
        assertEquals( "ABCD-1234", new Main( file.toString() ).getLicenseKey() );

        // Loading the key sets the licence state that getClusterMode reads; a key that is not
        // accepted leaves only the memory-cache mode.
        License.loadKeys( "ABCD-1234" );
        assertEquals( License.MODE_MEMORY_CACHE, License.getClusterMode() );
    }

    /**
     * Settings that follow a dll line stay in the file when the editor saves it.
     */
    @Test
    public void propertiesEditorKeepsSettingsAfterDll() throws Exception
    {
        Path file = dir.resolve( "dll.properties" );
        // The dll entry sits in the middle of the file, and the two settings after it are the ones
        // checked below.
        Files.writeString( file, "licensekey=\nodbc.dll=odbc\nlistener.port=9000\nMaxConnections=5\n" );
        new Main( file.toString() ).setLicenseKey( "ABCD-1234" );

        Properties saved = new Properties();
        try( Reader reader = Files.newBufferedReader( file ) )
        {
            saved.load( reader );
        }
        assertEquals( "odbc", saved.getProperty( "odbc.dll" ) );
        assertEquals( "9000", saved.getProperty( "listener.port" ) );
        assertEquals( "5", saved.getProperty( "MaxConnections" ) );
    }

    /**
     * The data-source manager dialog lists a data source of the user scope; its duplicate button stores a copy with the
     * same properties, and close ends the dialog.
     */
    @Test
    public void dataSourceManagerDuplicates() throws Exception
    {
        // A source saved in the user scope is what the manager dialog lists. It is also the scope
        // in which the names are counted below.
        int user = DataSourceConfigurationManager.USER_PREFERENCES;
        DataSourceConfiguration source = DataSourceConfigurationManager.createDataSourceConfiguration( "dialogSource", user );
        source.addProperty( "url", "jdbc:test:dialog" );
        source.save( user );

        // The call returns only when the dialog ends (the thread is joined after close), so it
        // runs off the test thread, and the test thread polls for the window.
        Thread open = new Thread( () -> DataSourceConfigurationManager.openDataSourceManagerDialog( (Frame)null, source ) );
        open.start();
        Window dialog = null;
        // Polls at most 100 times with a 100 ms pause between checks, so about 10 seconds in all,
        // before the assertion below fails.
        for( int i = 0; i < 100 && dialog == null; i++ )
        {
            Thread.sleep( 100 );
            dialog = Arrays.stream( Window.getWindows() ).filter( w -> w instanceof DataSourceManagerDialog && w.isShowing() ).findFirst().orElse( null );
        }
        assertNotNull( dialog, "dialog not shown" );
        // A final copy, so the lambdas below can capture the window that was found.
        Window shown = dialog;
        // Swing components are read and clicked on the event dispatch thread. invokeAndWait also
        // makes sure the duplicate is stored before the names are read.
        SwingUtilities.invokeAndWait( () -> {
            for( JTable table : find( shown, JTable.class ) )
            {
                for( int row = 0; row < table.getRowCount(); row++ )
                {
                    // String.valueOf is used because the cell value need not be a String.
                    if( "dialogSource".equals( String.valueOf( table.getValueAt( row, 0 ) ) ) )
                    {
                        table.setRowSelectionInterval( row, row );
                        // The search for the duplicate button is limited to the editor that holds
                        // this table. get() throws if no button has that name, which fails the
                        // test.
                        Container editor = SwingUtilities.getAncestorOfClass( DataSourceEditor.class, table );
                        find( editor, AbstractButton.class ).stream().filter( b -> "dseditor.button.duplicate".equals( b.getName() ) ).findFirst().get().doClick();
                    }
                }
            }
        } );
        // There are two names, the original and its copy. The count only holds while no other data
        // source is stored in the user scope, which is why the other tests remove theirs at the
        // end.
        String[] names = DataSourceConfigurationManager.getDataSourceConfigurationNames( user );
        assertEquals( 2, names.length, Arrays.toString( names ) );
        for( String name : names )
        {
            assertEquals( "jdbc:test:dialog", DataSourceConfigurationManager.getDataSourceConfiguration( name, user ).getProperty( "url" ) );
        }

        // Clicking close ends the dialog, which lets the call on the open thread return. The join
        // waits at most 5 seconds before the thread and the window are checked.
        SwingUtilities.invokeAndWait( () -> find( shown, AbstractButton.class ).stream().filter( b -> "inet.lib.close".equals( b.getName() ) ).findFirst().get().doClick() );
        open.join( 5000 );
        assertTrue( !open.isAlive() && !shown.isShowing() );
    }

    /**
     * The check button of the data-source dialog tests a data source without a JDBC driver (a JSON file) and shows that
     * the connection is valid.
     */
    @Test
    public void dataSourceDialogChecksFileSource() throws Exception
    {
        int user = DataSourceConfigurationManager.USER_PREFERENCES;
        DataSourceConfiguration source = DataSourceConfigurationManager.createDataSourceConfiguration( "jsonSource", user );
        source.setDatabaseClassname( "com.inet.report.database.xml.JsonDataFactory" );
        // The file property points at a JSON test resource, so the check needs no database.
        source.addProperty( "file", Path.of( getClass().getResource( "/com/inet/report/orders.json" ).toURI() ).toString() );
        source.setUrl( "json:orders" ); // no driver style sheet fits
        // The call returns only when the dialog closes, so it runs on its own thread, like the
        // manager dialog above.
        Thread open = new Thread( () -> DefaultDataSourceDialog.execute( null, source, user, true ) );
        open.start();
        Window dialog = showing( DefaultDataSourceDialog.class );
        // invokeLater and not invokeAndWait: the check shows a modal message box, and
        // invokeAndWait would not return until that box was closed, so the test would wait
        // forever.
        SwingUtilities.invokeLater( () -> find( dialog, AbstractButton.class ).stream().filter( b -> "btnCheckConnection".equals( b.getName() ) ).findFirst().get().doClick() );
        // showing compares exact classes, so the DefaultDataSourceDialog, although it is a
        // JDialog, does not match here; only the message box does.
        Window message = showing( JDialog.class );
        JOptionPane pane = find( message, JOptionPane.class ).get( 0 );
        // An information message means the connection check passed. On failure the message text is
        // shown in the assertion.
        assertEquals( JOptionPane.INFORMATION_MESSAGE, pane.getMessageType(), String.valueOf( pane.getMessage() ) );
        // Both windows are disposed on the event dispatch thread. Closing the data-source dialog
        // is what lets the open thread finish.
        SwingUtilities.invokeAndWait( () -> {
            message.dispose();
            dialog.dispose();
        } );
        open.join( 5000 );
        // Removing the source keeps the user scope as the next tests expect it.
        DataSourceConfigurationManager.removeDatasourceConfiguration( source );
    }

    /**
     * The delete key in the property table of the data-source dialog, sorted by name from Z to A, removes the selected
     * driver property and no other.
     */
    @Test
    public void dataSourceDialogDeletesSelectedProperty() throws Exception
    {
        int user = DataSourceConfigurationManager.USER_PREFERENCES;
        DataSourceConfiguration source = DataSourceConfigurationManager.createDataSourceConfiguration( "propertySource", user );
        source.addProperty( "alpha", "1" );
        source.addProperty( "beta", "2" );
        source.addProperty( "gamma", "3" );
        source.setUrl( "jdbc:test:properties" ); // no driver style sheet fits
        Thread open = new Thread( () -> DefaultDataSourceDialog.execute( null, source, user, true ) );
        open.start();
        Window dialog = showing( DefaultDataSourceDialog.class );
        List<String> names = new ArrayList<>();
        SwingUtilities.invokeAndWait( () -> {
            JSortedTable table = find( dialog, JSortedTable.class ).get( 0 );
            // With these three names, sorting descending shows gamma before beta before alpha, so
            // the view order differs from the order in which the properties were added.
            table.getSorter().setSortingStatus( 0, TableSorter.DESCENDING );
            for( int row = 0; row < table.getRowCount(); row++ )
            {
                // JTable.getValueAt takes view row indexes, so the row found here is the row as it
                // is shown after sorting.
                if( "beta".equals( table.getValueAt( row, 0 ) ) )
                {
                    table.getSelectionModel().setSelectionInterval( row, row );
                }
            }
            // Runs the action registered as del directly, the one the delete key triggers, with
            // the table as the event source.
            table.getActionMap().get( "del" ).actionPerformed( new ActionEvent( table, ActionEvent.ACTION_PERFORMED, "del" ) );
            // The names left over are collected in view order inside the same event-thread call,
            // before the dialog is disposed.
            for( int row = 0; row < table.getRowCount(); row++ )
            {
                names.add( String.valueOf( table.getValueAt( row, 0 ) ) );
            }
            dialog.dispose();
        } );
        open.join( 5000 );
        DataSourceConfigurationManager.removeDatasourceConfiguration( source );
        // The assertion comes after the clean-up, so a failure here still leaves no dialog open
        // and no source stored.
        assertTrue( !names.contains( "beta" ) && names.contains( "alpha" ) && names.contains( "gamma" ), names.toString() );
    }

    /**
     * The configuration panel shows no export success when the user declines to overwrite the chosen file, and no import
     * success when the chosen file cannot be read.
     */
    @Test
    public void configEditPanelShowsNoSuccessWithoutResult() throws Exception
    {
        Configuration config = ConfigurationManager.getInstance().create( ConfigurationManager.SCOPE_USER, "exportTest" );
        // The target file already exists with the content old, so exporting to it asks whether to
        // overwrite.
        Path file = Files.writeString( dir.resolve( "exportTest.properties" ), "old" );
        // The owner dialog is never shown. It only gives the panel a parent and is disposed at the
        // end.
        JDialog owner = new JDialog();
        ConfigEditPanel panel = new ConfigEditPanel( owner, 0 );
        SwingUtilities.invokeAndWait( () -> {
            panel.fillConfigLists( List.of( config ) );
            // Only a table that has rows after fillConfigLists is selected, and its first row is
            // the configuration to export.
            find( panel, JTable.class ).stream().filter( t -> t.getRowCount() > 0 ).findFirst().get().setRowSelectionInterval( 0, 0 );
        } );
        // The toast label carries the success text, so an empty text means no success was
        // reported.
        ToastLabel toast = find( panel, ToastLabel.class ).get( 0 );
        AbstractButton export = find( panel, AbstractButton.class ).stream().filter( b -> "ConfigEditPanel_btnExport".equals( b.getName() ) ).findFirst().get();
        // The export opens a modal file chooser, so the click is posted and not waited for.
        SwingUtilities.invokeLater( export::doClick );
        Window chooser = showing( JDialog.class );
        SwingUtilities.invokeAndWait( () -> {
            JFileChooser fileChooser = find( chooser, JFileChooser.class ).get( 0 );
            fileChooser.setSelectedFile( file.toFile() );
            fileChooser.approveSelection();
        } );
        // Approving an existing file opens the overwrite question as another plain JDialog.
        Window overwrite = showing( JDialog.class );
        // Setting the option pane's value closes its dialog as if No had been pressed.
        SwingUtilities.invokeAndWait( () -> find( overwrite, JOptionPane.class ).get( 0 ).setValue( JOptionPane.NO_OPTION ) );
        // An empty task waits until the events queued before it, including what the export does
        // after the answer, have run.
        SwingUtilities.invokeAndWait( () -> { } );
        assertEquals( "", toast.getText() );
        // The file still holds old, so declining the overwrite wrote nothing.
        assertEquals( "old", Files.readString( file ) );

        PopupButton importButton = find( panel, PopupButton.class ).stream().filter( b -> "ConfigSelectionPanel_btnImport".equals( b.getName() ) ).findFirst().get();
        String userScope = MsgAdmin.getInstance().getMsg( "config.edit.scope.user.tooltip" );
        // The menu item is picked by its tooltip, which is the localized text for the user scope.
        // The items are read from the button's popup and not from the panel's component tree.
        Action importUser = Arrays.stream( importButton.getPopup().getComponents() ).map( c -> ((JMenuItem)c).getAction() ).filter( a -> userScope.equals( a.getValue( Action.SHORT_DESCRIPTION ) ) ).findFirst().get();
        // Like the export click, this opens a modal chooser, so it is posted with invokeLater.
        SwingUtilities.invokeLater( () -> importUser.actionPerformed( new ActionEvent( importButton, ActionEvent.ACTION_PERFORMED, null ) ) );
        Window openChooser = showing( JDialog.class );
        SwingUtilities.invokeAndWait( () -> {
            JFileChooser fileChooser = find( openChooser, JFileChooser.class ).get( 0 );
            // No file with this name exists in the folder, so the import fails to read it and
            // shows an error box.
            fileChooser.setSelectedFile( dir.resolve( "missing.properties" ).toFile() );
            fileChooser.approveSelection();
        } );
        Window error = showing( JDialog.class );
        SwingUtilities.invokeAndWait( () -> find( error, JOptionPane.class ).get( 0 ).setValue( JOptionPane.OK_OPTION ) );
        // Disposing the owner closes the panel's window. The toast is checked only after the error
        // box has been closed.
        SwingUtilities.invokeAndWait( owner::dispose );
        assertEquals( "", toast.getText() );
    }

    /**
     * Waits for a shown window of exactly this class.
     *
     * @param type the type
     * @return the window
     */
    private static Window showing( Class<? extends Window> type ) throws InterruptedException
    {
        // Polls at most 100 times with a 100 ms pause, so about 10 seconds. It compares exact
        // classes, so a subclass of the type does not match.
        for( int i = 0; i < 100; i++ )
        {
            for( Window window : Window.getWindows() )
            {
                if( window.getClass() == type && window.isShowing() )
                {
                    return window;
                }
            }
            Thread.sleep( 100 );
        }
        // Throwing AssertionError makes the test fail with the missing type named, not fail with a
        // null window later on.
        throw new AssertionError( type + " not shown" );
    }

    /**
     * The components of a type in a container.
     *
     * @param parent the container
     * @param type the type
     * @return the components, depth first
     */
    private static <T> List<T> find( Component parent, Class<T> type )
    {
        List<T> found = new ArrayList<>();
        // The parent itself is checked first, so the list is in depth-first pre-order, and
        // find(window, X).get(0) is the outermost match.
        if( type.isInstance( parent ) )
        {
            found.add( type.cast( parent ) );
        }
        if( parent instanceof Container )
        {
            // Only components in the container hierarchy are searched, so parts kept outside it,
            // such as a popup menu that is not showing, are not found.
            for( Component child : ((Container)parent).getComponents() )
            {
                found.addAll( find( child, type ) );
            }
        }
        return found;
    }
}
