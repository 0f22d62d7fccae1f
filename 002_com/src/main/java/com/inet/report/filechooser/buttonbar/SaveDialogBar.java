/*
 * Builds the button row of an open or save file dialog and keeps its confirm button in step with
 * the selection and the typed name. The constructor registers the panel with the selection, the
 * approve handler and the filter model. Each change re-runs onSelectionChanged, which enables and
 * labels the confirm button, and approve or reject events click the buttons. Confirm runs
 * ConfirmAction, which calls back into resolveSaveTarget and toUrl to turn the location bar's text
 * into a file, a folder or an error pair. Save dialogs also get a toggle that shows or hides a
 * keyword area above the buttons.
 */
package com.inet.report.filechooser.buttonbar;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.filechooser.approve.ApproveHandler;
import com.inet.report.filechooser.approve.ApproveListener;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.filter.FilterChangeListener;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.locationbar.LocationBar;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.LocationUtils;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.selection.SelectionListener;
import com.inet.report.filechooser.state.StateInformation;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.shared.servlet.ServletCodec;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Bar for Save and Open Dialogs
 */
public class SaveDialogBar extends JPanel implements ApproveListener, FilterChangeListener, SelectionListener {

    private JButton cancelButton;

    private JButton okButton;

    private AbstractAction okAction;

    /**
     * Compared with JFileChooser.OPEN_DIALOG (0); any other value takes the save paths in
     * onSelectionChanged and ConfirmTask.
     */
    final int type;

    /**
     * Toggle for the keyword area. Its label and icon come from getValue on each lookup, since
     * nothing is stored with putValue.
     */
    private AbstractAction toggleAction = new AbstractAction() {

        public void actionPerformed( ActionEvent e ) {
            Object source = e.getSource();
            if( source instanceof JToggleButton ) {
                if( ( (JToggleButton)source ).isSelected() ) {
                    showKeywordArea();
                } else {
                    hideKeywordArea();
                }
            }
        }

        // "Name" and "SmallIcon" are the keys behind Action.NAME and Action.SMALL_ICON, which a
        // JToggleButton reads when it is built from this action.
        public Object getValue( String key ) {
            if( "Name".equals( key ) ) {
                return Msg.getMsg( "keywordarea.togglebutton.name" );
            } else if( "SmallIcon".equals( key ) ) {
                return AsyncUiUtils.getIcon( "tag_16.gif" );
            }
            return super.getValue( key );
        }

    };

    private KeywordArea keywordArea;

    /**
     * Package-visible so that ConfirmTask can read the current folder and files.
     */
    final FileSelection selection;

    /**
     * Source of the typed file name, both for the button state and for resolveSaveTarget.
     */
    private final LocationBar locationBar;

    /**
     * Creates the bar
     * 
     * @param targets local targets
     * @param type the type of this dialog, 0 for open and 1 for save
     * @param dialog the parent dialog
     * @param confirmOverwrite true if already existing files should be asked for overwrite.
     * @param selection the selection observable
     * @param approveHandler the approve handler
     * @param locationBar the location bar
     * @param filterModel the filter model
     * @param stateInfo the state info
     */
    public SaveDialogBar( TreeSet<ILocation> targets, int type, final JDialog dialog, final boolean confirmOverwrite,
            FileSelection selection, ApproveHandler approveHandler, LocationBar locationBar,
            final FileFilterModel filterModel, final StateInformation stateInfo ) {
        super( new BorderLayout() );
        this.type = type;
        this.selection = selection;
        this.locationBar = locationBar;
        // From here on, selection and filter changes re-evaluate the confirm button, and approve
        // or reject events click the buttons.
        selection.addSelectionListener( this );
        approveHandler.addApproveListener( this );
        filterModel.addFilterChangeListener( this );

        JPanel south = new JPanel( new BorderLayout() );
        south.setBorder( new CompoundBorder( LaF.getBorder( 1 ), new EmptyBorder( 10, 10, 10, 0 ) ) );
        add( south, BorderLayout.SOUTH );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 0 ) );
        south.add( buttons, BorderLayout.CENTER );

        JPanel buttonsLeft = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        // The left-hand panel, which holds the keyword toggle, is only shown in save dialogs.
        if( type == 1 ) {
            south.add( buttonsLeft, BorderLayout.WEST );
        }

        cancelButton = new JButton( Msg.getMsg( "dialog.cancel" ) );
        // Cancel clears the selected files and records result 0 and the folder as shown. Unlike
        // confirm, it does not replace a search folder with its base folder.
        cancelButton.addActionListener( new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                stateInfo.setUserResult( 0 );
                stateInfo.setLastFolder( SaveDialogBar.this.selection.getFolder() );
                stateInfo.setSelectedFiles( null );
                dialog.dispose();
            }
        } );
        okButton = new JButton();
        if( type == 0 ) {
            okButton.setText( Msg.getMsg( "dialog.open" ) );
        } else {
            okButton.setText( Msg.getMsg( "dialog.save" ) );
        }
        // ConfirmAction receives this bar so its task can read the selection and type and call
        // resolveSaveTarget.
        okAction = new ConfirmAction( this, stateInfo, targets, filterModel, confirmOverwrite, dialog );
        okButton.addActionListener( okAction );

        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        //Bei Mac muessen die Buttons in anderer Reihenfolge angeordnet sein
        JButton[] buttonArray = new JButton[] { okButton, cancelButton };
        SwingFunctions.sortButtons( buttonArray );

        // Buttons go into the right-aligned panel in the order sortButtons left in the array.
        for( int i = 0; i < buttonArray.length; i++ ) {
            if( i > 0 ) {
                add( Box.createHorizontalStrut( 10 ) );
            }
            buttons.add( buttonArray[i] );
        }

        // The keyword area starts with an empty file list and is only attached to the panel while
        // the toggle is selected.
        keywordArea = new KeywordArea( true, selection );
        keywordArea.setFiles( new ArrayList<IFile>() );
        keywordArea.setBorder( new CompoundBorder( LaF.getBorder( 1 ),
                                                   new EmptyBorder( 10, 10, 10, 10 ) ) );
        keywordArea.setPreferredSize( new Dimension( 200, 140 ) );
        buttonsLeft.add( new JToggleButton( toggleAction ) );
        // Runs last because it needs okButton and locationBar. It sets the initial enabled state
        // and label.
        onSelectionChanged( null );
    }

    /**
     * Generates a valid save target object like file object.
     * 
     * @param targets the valid save targets
     * @param url the current url
     * @return a object array containing the current save target object like file, folder or name.
     */
    Object resolveSaveTarget( TreeSet<ILocation> targets, URL url ) {

        // An empty name is rejected first, with the same error pair ConfirmTask returns unchanged.
        String value = locationBar.getFileName();
        if( value == null || value.length() == 0 ) {
            return new String[] { Msg.getMsg( "save.error.nofilename.msg" ),
                                 Msg.getMsg( "save.error.nofilename.title" ) };
        }

        // Without any slash the typed text is returned as {name, null}. For example, "report.rpt"
        // gives {"report.rpt", null}, and ConfirmTask keeps its current folder.
        Object result[] = new Object[2]; // file and folder
        result[0] = value;

        // Wenn nur ein Name eingegeben wurde, ist damit ein File gemeint.
        value = value.replace( '\\', '/' );
        // Backslashes count as separators only for this test and the trailing-slash check below;
        // toUrl gets the text as typed.
        int pos = value.lastIndexOf( '/' );
        if( pos >= 0 ) {
            //Dateiname bestimmen
            URL fileUrl = toUrl( (String)result[0], url );
            // The typed path is resolved against the current folder's URL, so "../out/a.rpt" from
            // file:/data/in/ resolves to file:/data/out/a.rpt before re-encoding.
            if( fileUrl == null ) {
                return new String[] { Msg.getMsg( "save.error.novalidfilename.msg" ),
                                     Msg.getMsg( "save.error.novalidfilename.title" ) };
            }
            // passendes Verzeichnis suchen
            ILocation[] basis = targets.toArray( new ILocation[targets.size()] );
            IElement target = LocationUtils.getMostMathingPathElement( basis, fileUrl );
            // When LocationUtils finds no element among the targets for the URL, the path is
            // reported as directory not found.
            if( target == null ) {
                return new String[] { Msg.getMsg( "save.error.directorynotfound.msg" ),
                                     Msg.getMsg( "save.error.directorynotfound.title" ) };
            }

            URL targetUrl = toUrlFromPath( target.getAbsolutePath() );
            if( targetUrl == null ) {
                return new String[] { Msg.getMsg( "save.error.novalidfilename.msg" ),
                                     Msg.getMsg( "save.error.novalidfilename.title" ) };
            }
            // The file name is the part of the URL beyond the matched element's URL. With target
            // file:/data/out/ and file file:/data/out/a.rpt it is "a.rpt"; when the file URL is
            // not longer, the name stays empty.
            String fileSubPath = "";
            String decodedTargetUrl = fileUrl.toString();
            String decodedBaseUrl = targetUrl.toString();

            // Dateiname relativ zum Basisverzeichnis bestimmen
            if( decodedTargetUrl.length() > decodedBaseUrl.length() ) {
                fileSubPath = decodedTargetUrl.substring( decodedBaseUrl.length() );
                if( fileSubPath.length() > 0 ) {
                    if( fileSubPath.startsWith( "/" ) ) {
                        fileSubPath = fileSubPath.substring( 1 );
                    }
                    // Only a direct child of the matched element is accepted. A remaining slash,
                    // as in "sub/a.rpt", or a typed trailing slash yields the directory-not-found
                    // pair.
                    if( fileSubPath.indexOf( '/' ) >= 0 || value.endsWith( "/" ) ) {
                        return new String[] { Msg.getMsg( "save.error.directorynotfound.msg" ),
                                             Msg.getMsg( "save.error.directorynotfound.title" ) };
                    }
                }
            }
            try {
                // Decoding turns escapes such as %20 in the URL form back into characters, so
                // "my%20report.rpt" becomes "my report.rpt".
                fileSubPath = URLDecoder.decode( fileSubPath, "UTF-8" );
            } catch( UnsupportedEncodingException e ) {
            }
            result[0] = fileSubPath;
            // An exact match on a file yields {file, parent folder}; a folder yields {name,
            // folder}.
            if( target instanceof IFile ) {
                result[0] = target;
                result[1] = ( (IFile)target ).getParent();
            } else if( target instanceof IFolder ) {
                result[1] = target;
            }
        }

        return result;
    }

    /**
     * Gets the URL form any string representing a file pathname.
     * 
     * @param pathname a string representing a file pathname
     * @return the URL form of the file pathname
     */
    final URL toUrlFromPath( String pathname ) {
        return toUrl( pathname, null );
    }

    /**
     * Turns a path into a URL, first as a URL spec (relative to base when one is given), then
     * through java.io.File. Returns null when both fail.
     */
    URL toUrl( String pathname, URL base ) {
        // A leading double backslash marks a UNC path. If its File URL fails, the general handling
        // below still runs.
        if( pathname.startsWith( "\\\\" ) ) {
            // UNC paths are converted via File
            try {
                return new File( pathname ).toURI().toURL();
            } catch( MalformedURLException e ) {
                // ignore
            }
        }
        URL result = null;
        try {
            if( base != null ) {
                try {
                    base = new URL( URLDecoder.decode( base.toString(), "UTF-8" ) ); // make sure we have decoded files
                } catch( IOException e ) {
                    // ignore
                }
                result = new URL( base, pathname );
            } else {
                result = new URL( pathname );
            }
            try {
                String recodedFileURL = ServletCodec.encodeUrl( result.toString(), "UTF-8" ); // create a valid URL
                result = new URL( recodedFileURL );
            } catch( IOException e ) {
            }
        } catch( IOException e ) {
            // A MalformedURLException lands here, for example "reports/a.rpt" with no base, which
            // has no protocol. The text is then treated as a file path.
            try {
                if( base != null ) {
                    try {
                        File file = new File( pathname );
                        // An absolute file path ignores the base. A relative one is resolved
                        // against the base's directory, or taken alone when the base is not a
                        // valid URI.
                        if( file.isAbsolute() ) {
                            result = file.toURI().toURL();
                        } else {
                            result = new File( new File( base.toURI() ), pathname ).toURI().toURL();
                        }
                    } catch( URISyntaxException e1 ) {
                        result = new File( pathname ).toURI().toURL();
                    }
                } else {
                    result = new File( pathname ).toURI().toURL();
                }
            } catch( IOException e1 ) {
            }
        }
        // Null means every conversion failed; resolveSaveTarget turns that into the
        // invalid-file-name pair.
        return result;
    }

    /**
     * show the keyword area with keywords for the selected files
     */
    private void showKeywordArea() {
        add( keywordArea, BorderLayout.NORTH );
        // "packRequired" asks property listeners to recompute the window size. The differing old
        // and new values ensure the event is actually fired.
        firePropertyChange( "packRequired", false, true );
    }

    /**
     * hides the keyword area
     */
    private void hideKeywordArea() {
        remove( keywordArea );
        // The reversed values send listeners the same repack request after the area is removed.
        firePropertyChange( "packRequired", true, false );
    }

    @Override
    public void onSelectionChanged(SelectionChangeEvent event)
    {
        IFile[] files = selection.getFiles();
        // In open dialogs, no selected file enables the button only when a name is typed, one file
        // keeps "open", and several switch the label to "open all".
        if( type == JFileChooser.OPEN_DIALOG ) {
            if( files == null || files.length == 0 ) {
                okButton.setEnabled( locationBar.getFileName().length() > 0 );
                okButton.setText( Msg.getMsg( "dialog.open" ) );
            } else if( files.length == 1 ) {
                okButton.setEnabled( true );
                okButton.setText( Msg.getMsg( "dialog.open" ) );
            } else {
                okButton.setEnabled( true );
                okButton.setText( Msg.getMsg( "dialog.openall" ) );
            }
        } else {
            // Save dialogs depend only on the typed name; the list selection does not matter.
            okButton.setEnabled( locationBar.getFileName().length() > 0 );
        }

    }

    @Override
    public void onApprove()
    {
        // doClick runs the same ConfirmAction path as a mouse click, with all its checks.
        okButton.doClick();

    }

    @Override
    public void onReject()
    {
        // Rejecting goes through the cancel listener, which records result 0 and disposes the
        // dialog.
        cancelButton.doClick();
    }

    public void init() {
        // Must be called after the bar sits inside a window, since getRootPane returns null before
        // that. Enter then triggers the confirm button.
        this.getRootPane().setDefaultButton( okButton );
    }

    @Override
    public void onFilterChanged()
    {
        // A filter change re-runs the same button update as a selection change.
        onSelectionChanged( null );
    }

}
