/*
 * Shows a modal Echo2 window in which a browser user picks a file or a directory on the server's
 * file system, laid out like Swing's JFileChooser. The constructor builds a path bar, a left table
 * of start locations, a right table with the current directory's entries, a name field and
 * OK/Cancel buttons, then loads the start directory and makes the pane visible. Clicks in both
 * tables go through one shared listener, which uses the last clicked table, file and time to spot
 * double clicks. setCurrentDirectory reloads the right table and rebuilds the path bar. The OK
 * action runs isSelectionValid, which stores selectedFile, and sets result before closing the
 * pane, so getResult and getSelectedFile hold their final values when the close is reported.
 */
package com.inet.remote.gui.echo2;

import com.inet.lib.core.OS;

import echopointng.LabelEx;
import echopointng.TableEx;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.AwtImageReference;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.DefaultTableCellRenderer;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.webcontainer.ContainerContext;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

/**
 * Diese Klasse stellt einen Dateichooser für den Server bereit. Es ist analog zum JFileChooser aufgebaut.
 */
public class ServerFileChooser
{
    /** Ergebnis, wenn abgebrochen wurde */
    public static final int RESULT_CANCEL = 0;

    /** Ergebnis, wenn erfolgreich */
    public static final int RESULT_OK = 1;

    /** Dateiauswahl */
    public static final int CHOOSER_FILE = 0;

    /** Ordnerauswahl */
    public static final int CHOOSER_DIRECTORY = 1;

    /**
     * das Itemergebnis
     */
    private int result = RESULT_CANCEL;

    /**
     * Sets the window title and decides whether the right table lists only directories, what a
     * single click writes into the name field, and how isSelectionValid judges the entry.
     */
    private final int chooserType;

    /** Die Beschriftung der Pfadleiste */
    private LabelEx locationLabel;

    /** Der Swingdateichooser */
    private JFileChooser swingChooser;

    /** Das Filesystem */
    private FileSystemView fileSystemView;

    /** Die Dateitabelle */
    private TableEx directoryTable;

    /** Die Pfadleiste mit den Verzeichnisbuttons */
    private Row pathBar;

    /** Die Ordnertabelle */
    private TableEx rootTable;

    /** Das Model der Tabelle */
    private DirectoryTableModel directoryModel;

    /** Das Textfeld mit dem Dateinamen */
    private TextField fileNameField;

    // die letzten Tabellendaten. Das wird benutzt um zu unterscheiden ob es
    // ein Doppelklick ist.
    private TableEx lastTable;

    /**
     * Together with lastTable and lastClickTime this records the previous table click; a second
     * click on the same file in the same table within 1000 ms is treated as a double click.
     */
    private File lastFile;

    /**
     * Milliseconds from System.currentTimeMillis at the end of the previous table click.
     */
    private long lastClickTime;

    /** Der Ok-Button. */
    private Button okButton;

    /** Die derzeit gewählte Datei, sofern valide. */
    private File selectedFile;

    /** Die OkAktion */
    private ActionListener okAction;

    /**
     * Only read in directory mode: when true, isSelectionValid accepts an entered path even if it
     * is not an existing directory.
     */
    private boolean acceptDirectories = false;

    /**
     * Konstruktor.
     * 
     * @param chooserType
     *            CHOOSER_FILE || CHOOSER_DIRECTORY
     * @param listener
     *            WindowPaneListener der vom Dialog benachrichtigt wird.
     */
    public ServerFileChooser( int chooserType, WindowPaneListener listener )
    {
        // "." is resolved against the server process's working directory, and setCurrentDirectory
        // turns it into a canonical absolute path, so the path bar shows the full chain of parent
        // folders.
        this( chooserType, ".", listener );
    }

    /**
     * Konstruktor.
     * 
     * @param chooserType
     *            CHOOSER_FILE || CHOOSER_DIRECTORY
     * @param directory
     *            Initiales Verzeichnis
     * @param listener
     *            WindowPaneListener der vom Dialog benachrichtigt wird.
     */
    @SuppressWarnings( "hiding" )
    public ServerFileChooser( int chooserType, String directory, WindowPaneListener listener )
    {
        // Final because the anonymous listeners and the table filter read it for the dialog's
        // whole lifetime.
        this.chooserType = chooserType;

        result = RESULT_CANCEL;

        // Any failure here, Errors included, is swallowed and leaves swingChooser null; the
        // renderer checks for null before using it.
        try
        {
            swingChooser = new JFileChooser();
        }
        catch( Throwable t )
        {
        }
        if( swingChooser != null )
        {
            try
            {
                fileSystemView = swingChooser.getFileSystemView();
            }
            catch( Throwable t )
            {
            }
        }
        // Falls back to the static FileSystemView when the JFileChooser could not supply one.
        // Every later use of fileSystemView sits inside a Throwable catch, so if it stays null,
        // icons, root detection and drive filtering fall back to defaults while the dialog itself
        // still opens.
        if( fileSystemView == null )
        {
            try
            {
                fileSystemView = FileSystemView.getFileSystemView();
            }
            catch( Throwable t )
            {
            }
        }

        // use translated strings
        final MessageBundle messageBundle = new MessageBundle(
            ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );

        // Create a window pane based on properties
        final WindowPane windowPane = new WindowPane( messageBundle.getMsg(
            chooserType == CHOOSER_FILE ? "gui.label.filechooser" : "gui.label.directorychooser" ), new Extent( 600 ),
            new Extent( 450 ) );
        // Modal so the rest of the application's UI is blocked until OK, Cancel or the window's
        // own close control ends the dialog.
        windowPane.setModal( true );
        windowPane.setResizable( true );
        windowPane.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        windowPane.setInsets( new Insets( 10 ) );

        /*
         * Der obere Teil des Dialoges enthält die Pfadleiste
         */

        SplitPane topPane = new SplitPane( 5, new Extent( 40 ) );
        // The location label is the bar's first child and is never removed; setCurrentDirectory
        // removes only the Button children and inserts new ones right after the label.
        pathBar = new Row();
        pathBar.setInsets( new Insets( 10 ) );
        pathBar.setCellSpacing( new Extent( 0 ) );
        locationLabel = new LabelEx( messageBundle.getMsg( "gui.label.location" ) );
        locationLabel.setInsets( new Insets( 0, 0, 5, 0 ) );
        pathBar.add( locationLabel );

        // topPane holds the path bar and, below it, everything else in the dialog.
        topPane.add( pathBar );

        /*
         * Darunter wird der Dateninhalt des aktuellen Pfades angezeigt, die Tabelle.
         */

        SplitPane splitPane = new SplitPane( 6, new Extent( 45 ) );
        // splitPane divides the remaining space into the button row and bottomPane, which holds
        // the name field and the two tables.
        topPane.add( splitPane );

        /*
         * Untere Schicht
         */

        SplitPane bottomPane = new SplitPane( 6, new Extent( 40 ) );
        Grid fileNameGrid = new Grid( 1 );
        fileNameGrid.setInsets( new Insets( 10, 5 ) );
        fileNameGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        fileNameGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        fileNameField = new TextField();
        fileNameField.setWidth( new Extent( 100, Extent.PERCENT ) );
        fileNameGrid.add( fileNameField );
        bottomPane.add( fileNameGrid );

        /*
         * Der untere Teil des Dialoges enthält die Buttons
         */

        Row row = new Row();
        row.setInsets( new Insets( 10 ) );
        row.setAlignment( Alignment.ALIGN_RIGHT );
        row.setCellSpacing( new Extent( 5 ) );
        // The row stays empty here; the OK and Cancel buttons are added further down once the
        // client platform is known.
        splitPane.add( row );
        splitPane.add( bottomPane );

        // Splits the lower area into the roots table and the directory table, with a resizable
        // separator starting at 150 pixels.
        SplitPane roots = new PreventSelectionSplitPane();
        roots.setOrientation( 3 );
        roots.setSeparatorPosition( new Extent( 150 ) );
        roots.setResizable( true );
        roots.setSeparatorWidth( new Extent( 2 ) );
        bottomPane.add( roots );

        // One renderer is shared by both tables and applies to every File cell: it adds a platform
        // icon and a display name. Icon: on macOS it comes from the JFileChooser, elsewhere from
        // FileSystemView, and any failure falls back to UIManager's generic folder or file icon.
        // Name: "/" shows a translated label; otherwise the display name is used, then getName,
        // then toString.
        final DefaultTableCellRenderer r = new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // Only Label results are adjusted; any other component is returned unchanged.
                Component c = super.getTableCellRendererComponent( table, value, column, row );
                if( c instanceof Label )
                {
                    Label label = (Label)c;
                    label.setLineWrap( false );
                    label.setStyleName( "plain" );
                    if( value instanceof File )
                    {
                        File file = (File)value;
                        Icon icon = null;
                        try
                        {
                            // The JFileChooser branch is taken only on macOS and only if the
                            // chooser could be created; every other case goes through
                            // fileSystemView.
                            if( ( OS.isMac() || OS.isMacOSX() ) && swingChooser != null )
                            {
                                icon = swingChooser.getIcon( file );
                            }
                            else
                            {
                                icon = fileSystemView.getSystemIcon( file );
                            }
                        }
                        catch( Throwable t )
                        {
                            // Also reached if fileSystemView is null, because the resulting
                            // NullPointerException is caught here as well.
                            icon =
                                UIManager.getIcon( file.isDirectory() ? "FileView.directoryIcon"
                                                : "FileView.fileIcon" );
                        }
                        if( icon != null )
                        {
                            // The Swing icon is painted at the origin into an ABGR image of the
                            // icon's own size, so transparent areas stay transparent, and the
                            // image is wrapped as an AwtImageReference that an Echo2 label can
                            // show.
                            BufferedImage bufferedImage = new BufferedImage( icon.getIconWidth(),
                                icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR );
                            icon.paintIcon( null, bufferedImage.getGraphics(), 0, 0 );
                            label.setIcon( new AwtImageReference( bufferedImage ) );
                        }
                        // The Unix root has an empty name, so it gets a translated caption
                        // instead.
                        if( "/".equals( file.getAbsolutePath() ) )
                        {
                            label.setText( messageBundle.getMsg( "gui.label.filesystem" ) );
                        }
                        else
                        {
                            String str = "";
                            try
                            {
                                if( ( OS.isMac() || OS.isMacOSX() ) && swingChooser != null )
                                {
                                    str = swingChooser.getName( file );
                                }
                                else
                                {
                                    str = fileSystemView.getSystemDisplayName( file );
                                }
                            }
                            catch( Throwable t )
                            {
                            }
                            // Example: on Windows, if the display-name lookup throws and str stays
                            // "", getName of "C:\" is also empty, so toString supplies "C:\".
                            if( str.length() == 0 )
                            {
                                str = file.getName();
                            }
                            if( str.length() == 0 )
                            {
                                str = file.toString();
                            }
                            label.setText( str );
                        }
                    }
                }
                return c;
            }
        };

        // Shared handler for clicks in the roots table and the directory table. In the roots table
        // one click opens the entry; in the directory table the first click fills the name field
        // and a second click on the same file within a second opens it. Opening a readable
        // directory navigates into it, and opening an existing file runs okAction.
        final ActionListener listener1 = new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object source = e.getSource();
                if( source instanceof TableEx )
                {
                    TableEx clickedTable = (TableEx)source;
                    // Each model has one column, so the value is read from column 0 of the row
                    // returned by getMinSelectedIndex.
                    Object value = clickedTable.getModel().getValueAt( 0, clickedTable.getSelectionModel()
                        .getMinSelectedIndex() );
                    if( value instanceof File )
                    {
                        File file = (File)value;

                        // ein Klick in der Ordnertabelle oder ein Doppelklick öffnet den Eintrag
                        if( rootTable.equals( source )
                            || ( System.currentTimeMillis() - lastClickTime < 1000 && clickedTable.equals( lastTable ) && file
                                .equals( lastFile ) ) )
                        {
                            // A directory that does not exist or cannot be read is ignored, so the
                            // view stays where it was.
                            if( file.isDirectory() && file.exists() && file.canRead() )
                            {
                                setCurrentDirectory( file );
                            }
                            else if( file.isFile() && file.exists() )
                            {
                                // The first click already put the file's name into the name field,
                                // so okAction validates exactly this file and closes the dialog
                                // with RESULT_OK.
                                okAction.actionPerformed( e );
                            }
                        }
                        else
                        {
                            // A single click in the roots table does not touch the name field;
                            // only entries of the current directory are copied, as a name relative
                            // to it.
                            if( clickedTable.equals( directoryTable ) )
                            {
                                String name = "";
                                // In directory mode a separator is appended, for example "docs"
                                // becomes "docs/" on Unix; isSelectionValid resolves it against
                                // the current directory either way.
                                if( chooserType == CHOOSER_DIRECTORY )
                                {
                                    name = file.getName() + File.separator;
                                }
                                else
                                {
                                    name = file.getName();
                                }
                                fileNameField.setText( name );
                            }
                        }
                        // Keeps a selection in at most one table: a click in the roots table
                        // clears the directory table, and a click in the directory table clears
                        // the roots table.
                        if( !clickedTable.equals( directoryTable ) )
                        {
                            directoryTable.getSelectionModel().clearSelection();
                        }
                        else if( !clickedTable.equals( rootTable ) )
                        {
                            rootTable.getSelectionModel().clearSelection();
                        }
                        // Recorded after handling, so the next click is compared with this one
                        // when checking for a double click.
                        lastClickTime = System.currentTimeMillis();
                        lastTable = clickedTable;
                        lastFile = file;
                    }
                }
            }
        };

        // Panel für die linke Ansicht
        Grid rootsPanel = new Grid( 1 );
        rootsPanel.setInsets( new Insets( 10, 0, 5, 0 ) );
        rootsPanel.setWidth( new Extent( 100, Extent.PERCENT ) );
        rootsPanel.setHeight( new Extent( 100, Extent.PERCENT ) );

        Grid rootsGrid = new Grid( 1 );
        rootsPanel.add( rootsGrid );

        rootsGrid.setBackground( Color.WHITE );
        rootsGrid.setInsets( new Insets( 0 ) );
        rootsGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        rootsGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

        // Built once when the dialog is created; start locations that appear later, such as newly
        // mounted volumes, are not added while it stays open.
        RootsTableModel rootsModel = new RootsTableModel( fileSystemView );

        rootTable = new TableEx( rootsModel );

        // The same top-aligned layout data is later reused for the directory table.
        GridLayoutData gridLayoutData = new GridLayoutData();
        gridLayoutData.setAlignment( Alignment.ALIGN_TOP );
        rootTable.setLayoutData( gridLayoutData );
        rootTable.setStyleName( "serverfilechooser" );
        rootTable.setHeaderVisible( false );
        rootTable.getSelectionModel().setSelectionMode( 0 );

        rootsGrid.add( rootTable );

        // Both models report File as their column class, so this renderer is used for every cell.
        rootTable.setDefaultRenderer( File.class, r );
        rootTable.addActionListener( listener1 );

        roots.add( rootsPanel );

        // Anfang: Panel für die rechte Ansicht
        Grid panel = new Grid( 1 );
        panel.setInsets( new Insets( 10, 0, 5, 0 ) );
        panel.setWidth( new Extent( 100, Extent.PERCENT ) );
        panel.setHeight( new Extent( 100, Extent.PERCENT ) );

        Grid tblGrid = new Grid( 1 );
        panel.add( tblGrid );

        tblGrid.setBackground( Color.WHITE );
        tblGrid.setInsets( new Insets( 0 ) );
        tblGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        tblGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

        directoryModel = new DirectoryTableModel();

        directoryTable = new TableEx( directoryModel );

        directoryTable.setLayoutData( gridLayoutData );
        directoryTable.setHeaderVisible( false );
        directoryTable.setStyleName( "serverfilechooser" );
        tblGrid.add( directoryTable );
        directoryTable.getSelectionModel().setSelectionMode( 0 );

        directoryTable.setDefaultRenderer( File.class, r );
        directoryTable.addActionListener( listener1 );

        roots.add( panel );
        // Ende: Panel für die rechte Ansicht

        if( listener != null )
        {
            // Registered before the pane is shown, so the listener is notified when OK, Cancel or
            // the window's close control closes the pane.
            windowPane.addWindowPaneListener( listener );
        }

        // The OK button
        okButton = new Button( messageBundle.getMsg( "gui.label.ok" ) );
        // Shared by the OK button, Enter in the name field and a double click on a file. An
        // invalid entry shows an error dialog and leaves the chooser open with result unchanged.
        okAction = new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // check for a valid selection
                if( !isSelectionValid() )
                {
                    // isSelectionValid has already set selectedFile to null at this point.
                    new MessageDialog( messageBundle.getMsg( "gui.error.novalidentry.title" ), messageBundle
                        .getMsg( "gui.error.novalidentry.msg" ), 2 );
                    return;
                }

                // result is set before userClose so that the WindowPaneListener sees RESULT_OK
                // when the close is reported.
                result = RESULT_OK;
                windowPane.userClose();
            }
        };

        okButton.addActionListener( okAction );
        fileNameField.addActionListener( okAction );

        // The abort Button
        Button btAbort = new Button( messageBundle.getMsg( "gui.label.cancel" ) );
        btAbort.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Clearing selectedFile makes getSelectedFile return null after a cancel. Closing
                // with the window's own close control changes neither field, so result stays at
                // its initial RESULT_CANCEL.
                result = RESULT_CANCEL;
                selectedFile = null;
                windowPane.userClose();
            }
        } );

        // arrange the buttons according to the platform
        String platform = ( (ContainerContext)ApplicationInstance.getActive().getContextProperty(
            ContainerContext.CONTEXT_PROPERTY_NAME ) ).getClientProperties().getString(
            "navigatorPlatform" ).toLowerCase();
        // The platform is the browser's navigator.platform as reported by the Echo2 web container.
        // Windows clients get OK before Cancel; all others get Cancel before OK.
        if( platform.startsWith( "win" ) )
        {
            row.add( okButton );
            row.add( btAbort );
        }
        else
        {
            row.add( btAbort );
            row.add( okButton );
        }

        // setCurrentDirectory below needs directoryModel, pathBar, fileNameField and both tables,
        // so it can run only after all of them exist.
        windowPane.add( topPane );

        // set the current direcotory and add the dialog to the screen

        setCurrentDirectory( new File( directory ) );
        // The pane is added to the default window's content and shown only after the first
        // directory is loaded. Focus goes to the name field, so typing a name and pressing Enter
        // fires okAction directly.
        ApplicationInstance app = ApplicationInstance.getActive();
        app.getDefaultWindow().getContent().add( windowPane );
        app.setFocusedComponent( fileNameField );
        windowPane.setVisible( true );
    }

    /**
     * Aktualisiert das Currentpanel mit dem Inhalt des Aktuellen Pfades inkl. der Buttons.
     * 
     * @param path
     *            Der Pfad
     */
    private void setCurrentDirectory( File path )
    {
        // Clears the field so a name picked in the previous directory is not resolved against the
        // new one.
        fileNameField.setText( "" );

        if( path != null )
        {
            try
            {
                // Canonicalizing resolves ".", ".." and symbolic links, so the parent chain walked
                // below consists of real directories; if it fails, the path is used as given.
                path = path.getCanonicalFile();
            }
            catch( IOException e )
            {
            }
        }

        // A null path leaves the directory table empty and the path bar without buttons.
        directoryModel.loadDirectory( path );

        // Only Buttons are removed, so the location label stays at index 0.
        Component[] components = pathBar.getComponents();
        if( components != null )
        {
            for( Component component : components )
            {
                if( component instanceof Button )
                {
                    pathBar.remove( component );
                }
            }
        }

        // Walks from the directory up to its root, inserting each button at index 1 right after
        // the label, so the root ends up leftmost. Example for /home/user: "user/" goes in first,
        // then "home/" before it, then "/" before both, giving label, "/", "home/", "user/".
        while( path != null )
        {
            String name = path.getName();
            // check if the current direcotry is a file system root
            try
            {
                // A file system root such as "/" or "C:\" has an empty getName, so its full path
                // string is used as the caption instead.
                if( fileSystemView.isFileSystemRoot( path ) )
                {
                    name = path.toString();
                }
            }
            catch( Throwable t )
            {
            }

            // Covers roots that isFileSystemRoot failed to detect, for example when fileSystemView
            // is null.
            if( name.length() == 0 )
            {
                name = path.toString();
            }
            if( !name.endsWith( File.separator ) )
            {
                name += File.separator;
            }
            Button pathButton = new Button( name );
            pathButton.setLineWrap( false );
            // Each button keeps its own directory, so clicking it jumps straight to that level.
            final File clickedDirectory = path;
            pathButton.addActionListener( new ActionListener()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Clears both selections before reloading, so no selected row is left over
                    // from the previous directory.
                    directoryTable.getSelectionModel().clearSelection();
                    rootTable.getSelectionModel().clearSelection();
                    setCurrentDirectory( clickedDirectory );
                }
            } );
            pathButton.setInsets( new Insets( 2, 0 ) );
            pathButton.setBorder( new Border( 1, new Color( 218, 218, 230 ), Border.STYLE_SOLID ) );
            pathBar.add( pathButton, 1 );

            // getParentFile returns null above the root, which ends the loop.
            path = path.getParentFile();
        }
    }

    /**
     * Prüft, ob die eingegebene oder gewählte Datei gültig ist.
     * 
     * @return Ist die Auswahl gültig?
     */
    private boolean isSelectionValid()
    {
        // Surrounding spaces are trimmed, so " a.txt " and "a.txt" are treated the same.
        String filename = fileNameField.getText().trim();
        // First try: the name is resolved against the current directory. An empty name resolves to
        // the current directory itself, which counts in directory mode because textOk allows empty
        // text there.
        File file = new File( directoryModel.getCurrentDirectory(), filename );
        boolean textOk = filename.length() > 0 || chooserType == CHOOSER_DIRECTORY;
        // In file mode an existing regular file or any path that does not exist yet is accepted,
        // so new file names can be entered, but an existing directory is rejected. In directory
        // mode the path must be a directory unless acceptDirectories is set.
        boolean fileOk = chooserType == CHOOSER_DIRECTORY ? file.isDirectory() || acceptDirectories : file.isFile()
            || !file.exists();
        boolean valid = textOk && fileOk;

        // Second try: the text is used as a path of its own, absolute or relative to the process
        // working directory, and must not be empty. Example: in /tmp the entry "/etc/hosts" fails
        // the first try, because it becomes /tmp/etc/hosts, which does not exist, and passes here
        // as an existing file.
        if( !valid )
        {
            file = new File( filename );
            textOk = filename.length() > 0;
            fileOk = chooserType == CHOOSER_DIRECTORY ? file.isDirectory() || acceptDirectories : file.isFile()
                || !file.exists();
            valid = textOk && fileOk;
        }

        // The stored file is the one from whichever try succeeded; it is not canonicalized.
        selectedFile = valid ? file : null;
        return valid;
    }

    /**
     * Ergebnis.
     * 
     * @return result
     */
    public int getResult()
    {
        return result;
    }

    /**
     * Gewählte Datei.
     * 
     * @return selectedFile
     */
    public File getSelectedFile()
    {
        return selectedFile;
    }

    /**
     * Legt fest, ob bei der Ordnerauswahl auch Pfade akzeptiert werden, die kein Verzeichnis sind.
     * 
     * @param acceptDirectories
     *            acceptDirectories
     */
    public void setAcceptDirectories( boolean acceptDirectories )
    {
        this.acceptDirectories = acceptDirectories;
    }

    /**
     * Dieses Model stellt die entsprechenden Einträge in der ersten Tabelle dar.
     */
    private class RootsTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        public RootsTableModel( FileSystemView fileSystemView )
        {
            // One column and no rows; the rows are added at the end of the constructor.
            super( 1, 0 );

            List<File> fileList = new ArrayList<File>();

            // A TreeSet drops duplicates by path, for example a root returned by both getRoots and
            // listRoots, and keeps the entries ordered by path.
            TreeSet<File> sortedSet = new TreeSet<File>();

            try
            {
                // The Desktop folder is offered only on non-Windows systems, and the home folder
                // on all systems, each only if it exists.
                File file = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( !OS.isWindows() && file.exists() )
                {
                    sortedSet.add( file );
                }
                file = new File( System.getProperty( "user.home" ) );
                if( file.exists() )
                {
                    sortedSet.add( file );
                }
            }
            catch( SecurityException e1 )
            {
            }

            // Non-macOS systems get /media subfolders (on Unix-like systems) plus the file system
            // roots and disks; macOS gets /Applications and the /Volumes subfolders instead.
            if( !OS.isMac() && !OS.isMacOSX() )
            {
                if( OS.isLinux() || OS.isSolaris() || OS.isUnix() )
                {
                    try
                    {
                        String tmp = String.valueOf( File.separatorChar );
                        File[] mediafolders = new File( tmp + "media" + tmp ).listFiles( new FileFilter()
                        {
                            @Override
                            public boolean accept( File pathname )
                            {
                                return pathname.isDirectory();
                            }
                        } );

                        if( mediafolders != null )
                        {
                            for( File file : mediafolders )
                            {
                                sortedSet.add( file );
                            }
                        }
                    }
                    catch( SecurityException e )
                    {
                    }
                }


                // getRoots and listRoots are both asked, and each failure only leaves its array
                // null and skips that source.
                File[] roots = null;
                try
                {
                    roots = fileSystemView.getRoots();
                }
                catch( Throwable t )
                {
                }
                File[] disks = null;
                try
                {
                    disks = File.listRoots();
                }
                catch( Throwable t )
                {
                }

                if( roots != null )
                {
                    for( File root : roots )
                    {
                        // On Windows only entries that FileSystemView reports as drives are kept;
                        // if that check throws, the entry is kept anyway.
                        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 )
                        {
                            try
                            {
                                if( fileSystemView.isDrive( root ) )
                                {
                                    sortedSet.add( root );
                                }
                            }
                            catch( Throwable t )
                            {
                                sortedSet.add( root );
                            }
                        }
                        else
                        {
                            sortedSet.add( root );
                        }
                    }
                }
                if( disks != null )
                {
                    for( File file : disks )
                    {
                        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 )
                        {
                            try
                            {
                                if( fileSystemView.isDrive( file ) )
                                {
                                    sortedSet.add( file );
                                }
                            }
                            catch( Throwable t )
                            {
                                sortedSet.add( file );
                            }
                        }
                        else
                        {
                            sortedSet.add( file );
                        }
                    }
                }
            }
            else
            {
                try
                {
                    String tmp = String.valueOf( File.separatorChar );
                    File[] volumefolders = new File( tmp + "Volumes" + tmp ).listFiles( new FileFilter()
                    {
                        @Override
                        public boolean accept( File pathname )
                        {
                            return pathname.isDirectory();
                        }
                    } );

                    sortedSet.add( new File( tmp + "Applications" + tmp ) );
                    if( volumefolders != null )
                    {
                        for( File file : volumefolders )
                        {
                            sortedSet.add( file );
                        }
                    }
                }
                catch( SecurityException e )
                {
                }
            }

            // Keeps only entries that are traversable, exist and can be read. If the traversable
            // check throws, the entry counts as traversable.
            for( File file : sortedSet )
            {
                boolean isTraversable = true;
                try
                {
                    isTraversable = fileSystemView.isTraversable( file );
                }
                catch( Throwable t )
                {
                }
                if( isTraversable && file.exists() && file.canRead() )
                {
                    if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 )
                    {
                        fileList.add( file );
                    }
                    else
                    {
                        // Outside Windows, entries reported as floppy drives are dropped; if that
                        // check fails, the entry is kept.
                        boolean floppyDrive = false;
                        try
                        {
                            floppyDrive = fileSystemView.isFloppyDrive( file );
                        }
                        catch( Throwable t )
                        {
                        }
                        if( !floppyDrive )
                        {
                            fileList.add( file );
                        }
                    }
                }
            }

            // Rows appear in the natural path order of File.
            Collections.sort( fileList );

            for( File file : fileList )
            {
                addRow( new Object[]
                    { file } );
            }
        }

        /**
         * @see nextapp.echo2.app.table.DefaultTableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            // Fixed at one column, matching the single File per row.
            return 1;
        }


        /**
         * @see nextapp.echo2.app.table.DefaultTableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            // Reporting File lets setDefaultRenderer(File.class, …) pick the shared icon renderer
            // for every cell.
            return File.class;
        }
    }

    /**
     * Dieses Model stellt die entsprechenden Einträge in der zweiten Tabelle dar.
     */
    private class DirectoryTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        private File currentDirectory;

        public DirectoryTableModel()
        {
            // One column and no rows until loadDirectory fills it.
            super( 1, 0 );
        }

        public void loadDirectory( File path )
        {
            // Stored even when null; isSelectionValid resolves typed names against this value.
            currentDirectory = path;

            // Rows are deleted from the front until none remain, so the table is always rebuilt
            // from scratch.
            while( getRowCount() > 0 )
            {
                deleteRow( 0 );
            }

            if( path != null )
            {
                // Hidden entries are never listed, and in directory mode only directories are.
                File[] files = path.listFiles( new FileFilter()
                {
                    /**
                     * @see java.io.FileFilter#accept(java.io.File)
                     */
                    @Override
                    public boolean accept( File pathname )
                    {
                        boolean accept = !pathname.isHidden();
                        if( chooserType == CHOOSER_DIRECTORY )
                        {
                            accept = accept && pathname.isDirectory();
                        }
                        return accept;
                    }
                } );

                // listFiles returns null when the path is not a readable directory, which leaves
                // the table empty.
                if( files != null )
                {
                    // Example: a folder "Docs" with files "b" and "A.txt" lists as Docs, A.txt, b.
                    Arrays.sort( files, new FileNameComparator() );
                    for( File file : files )
                    {
                        addRow( new Object[]
                            { file } );
                    }
                }
            }
        }

        /**
         * @see nextapp.echo2.app.table.DefaultTableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            return 1;
        }


        /**
         * @see nextapp.echo2.app.table.DefaultTableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            return File.class;
        }

        /**
         * Das derzeit gewählte Verzeichnis.
         * 
         * @return currentDirectory currentDirectory
         */
        public File getCurrentDirectory()
        {
            // This is the path passed to loadDirectory, canonical when setCurrentDirectory could
            // resolve it.
            return currentDirectory;
        }
    }

    /**
     * Über diesen Komparator werden Dateien bzw. Ordner sortiert.
     */
    private class FileNameComparator implements Comparator<File>
    {
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( File file1, File file2 )
        {
            // Directories sort before files regardless of name; within each group the order comes
            // from the last line.
            if( file1.isDirectory() && !file2.isDirectory() )
            {
                return -1;
            }
            if( file2.isDirectory() && !file1.isDirectory() )
            {
                return 1;
            }
            // The comparison ignores letter case, so "a.txt" and "A.TXT" compare as equal and keep
            // the order listFiles gave them.
            return file1.getName().toLowerCase().compareTo( file2.getName().toLowerCase() );
        }
    }
}
