/*
 * Wraps a CategorieDialogContentPanel in a document-modal JDialog. Unless the view is a collapsed
 * popup for a link, it adds a header to the panel's NORTH slot; it always adds a button bar with a
 * toast label to the SOUTH slot. Accept calls presenter.save(true), Apply calls save(false) and
 * clears the dirty state on success, and Cancel only hides the dialog. Escape and the window close
 * box ask for confirmation when the presenter reports changes before disposing, and disposal
 * reaches presenter.close through the window listener. show anchors the popup next to the invoking
 * component when one was given and otherwise centres the dialog on its owner.
 */
package com.inet.report.configuration.view;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.util.HelpUtils;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Swingbasierte View fuer Kategorien in einem Dialog.
 *
 */
public class CategoryViewImpl implements CategoryView {

    private Presenter presenter;

    private JDialog jDialog;

    private WindowAdapter windowAdapter;

    /**
     * The content panel receives the header and the button bar in the constructor and is the only
     * child added to the dialog's content pane.
     */
    private final CategorieDialogContentPanel pnlContent;

    /**
     * The component the popup is anchored to; null for a normal dialog, which is then centred on
     * its owner.
     */
    private JComponent invoker = null;

    /**
     * Escape handler. When presenter.hasChanges reports unsaved changes, the dialog is disposed
     * only after the user answers Yes; otherwise it is disposed at once.
     */
    private AbstractAction actionESC = new AbstractAction() {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed( ActionEvent e ) {
            if( presenter.hasChanges() ) {
                int ret = JOptionPane.showConfirmDialog( jDialog,
                        MsgAdmin.getInstance().getMsg( "message.confirm.cancel" ),
                        MsgAdmin.getInstance().getMsg( "message.confirm.cancel.title" ), JOptionPane.YES_NO_OPTION );
                if( ret == JOptionPane.YES_OPTION ) {
                    jDialog.dispose();
                }
            }
            else {
                jDialog.dispose();
            }
        }

    };

    /**
     * The union of all screen bounds, computed on the first show that has an invoker and reused on
     * every later show.
     */
    private Rectangle boundsScreen = null;

    private ToastLabel lblToast = new ToastLabel();

    private final String helpkey;

    private JButton btnApply;

    private JButton btnAccept;

    /**
     * Also keeps Apply disabled whatever setDirty is given.
     */
    private boolean readOnly;

    /**
     * Create dialog for categories.
     *
     * @param owner window for dialog positioning
     * @param pnlContent the content
     * @param presenter the presenter
     * @param header the header for the dialog
     * @param iconUrl the icon for the dialog
     * @param title the title for the dialog
     * @param helpkey the help key
     * @param readOnly only read
     */
    public CategoryViewImpl( Window owner, CategorieDialogContentPanel pnlContent, Presenter presenter, String header,
            String iconUrl, String title, String helpkey, boolean readOnly ) {
        // A normal dialog: there is no invoker and the view is not collapsed, so the header panel
        // is shown.
        this( owner, pnlContent, presenter, header, iconUrl, title, helpkey, readOnly, null, false );
    }

    /**
     * Create dialog for collapsed categories.
     *
     * @param owner window for dialog positioning
     * @param pnlContent the content
     * @param presenter the presenter
     * @param header the header for the dialog
     * @param iconUrl the icon for the dialog
     * @param title the title for the dialog
     * @param helpkey the help key
     * @param readOnly only read
     * @param invoker the invoking link label
     */
    public CategoryViewImpl( Window owner, CategorieDialogContentPanel pnlContent, Presenter presenter, String header,
            String iconUrl, String title, String helpkey, boolean readOnly, JComponent invoker ) {
        // A collapsed popup for a link: the header is left out and the title is taken from the
        // invoker.
        this( owner, pnlContent, presenter, header, iconUrl, title, helpkey, readOnly, invoker, true );
    }

    private CategoryViewImpl( Window owner, CategorieDialogContentPanel pnlContent, Presenter presenter, String header,
            String iconUrl, String title, String helpkey, boolean readOnly, JComponent invoker, boolean collapsed ) {
        this.pnlContent = pnlContent;
        this.presenter = presenter;
        this.helpkey = helpkey;
        this.invoker = invoker;
        this.readOnly = readOnly;

        JPanel pnlButtonsAndToast = new JPanel();
        pnlButtonsAndToast.setName( "CategoryViewImpl_pnlWrapper" );
        pnlButtonsAndToast.setLayout( new BorderLayout() );
        pnlButtonsAndToast.add( createButtonBar( readOnly ), BorderLayout.CENTER );

        // In a non-collapsed view, the header gains a red notice when the category lacks the plus
        // license but has a child that requires it. A null header becomes just the notice;
        // otherwise the notice follows a line break.
        if( !collapsed ) {
            String completHeaderMessage = header;
            ConfigCategory configCategory = pnlContent.getConfigCategory();
            if( configCategory != null && !configCategory.isHavePlusLicense()
                    && configCategory.hasChildWhichRequiresPlusLicense() ) {
                if( completHeaderMessage == null ) {
                    completHeaderMessage = "";
                }
                else {
                    completHeaderMessage = completHeaderMessage + "<br>";
                }
                completHeaderMessage = completHeaderMessage + "<font color=\"#AA0000\">"
                        + MsgAdmin.getInstance().getMsg( "categoryPlusLicenseRequired" ) + "</font>";
            }

            pnlContent.add( LaF.createNorthPanel( "  ", completHeaderMessage, GUIUtils.getIconForUrl( iconUrl ) ),
                    BorderLayout.NORTH );
        }
        pnlContent.add( pnlButtonsAndToast, BorderLayout.SOUTH );

        if( readOnly ) {
            title += "  (" + MsgAdmin.getInstance().getMsg( "config.category.header.readonly" ) + ")";
        }
        // DOCUMENT_MODAL blocks the other windows of the same document while the dialog is shown.
        // DO_NOTHING_ON_CLOSE leaves closing to the window listener, so unsaved changes can be
        // confirmed first.
        jDialog = new JDialog( owner, title, Dialog.ModalityType.DOCUMENT_MODAL );
        jDialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        jDialog.setName( "CategoryViewImpl_jDialog" );

        if( invoker != null ) {
            // The invoker must carry a "label" client property; its string replaces the whole
            // title, including any read-only suffix.
            jDialog.setTitle( invoker.getClientProperty( "label" ).toString() );
        }

        jDialog.getContentPane().add( pnlContent );
        JRootPane rootPane = jDialog.getRootPane();
        // btnAccept was already created by createButtonBar earlier in this constructor, so Enter
        // in the dialog triggers Accept.
        rootPane.setDefaultButton( btnAccept );

        // Packing here fixes the dialog size, which show later reads to position the popup.
        jDialog.pack();

        // WHEN_IN_FOCUSED_WINDOW makes Escape and F1 work wherever the focus is inside the dialog.
        pnlContent.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                "escape" );
        pnlContent.getActionMap().put( "escape", actionESC );

        pnlContent.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ),
                "help" );
        pnlContent.getActionMap().put( "help", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                HelpUtils.showHelp( helpkey, false, jDialog );

            }
        } );

        windowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing( WindowEvent e ) {
                // The close box follows the same confirm-then-dispose rule as Escape.
                if( presenter.hasChanges() ) {
                    int ret = JOptionPane.showConfirmDialog( jDialog,
                            MsgAdmin.getInstance().getMsg( "message.confirm.cancel" ),
                            MsgAdmin.getInstance().getMsg( "message.confirm.cancel.title" ), JOptionPane.YES_NO_OPTION );
                    if( ret == JOptionPane.YES_OPTION ) {
                        jDialog.dispose();
                    }
                }
                else {
                    jDialog.dispose();
                }

            }

            @Override
            public void windowClosed( WindowEvent e ) {
                // windowClosed fires after dispose but not after setVisible(false), so
                // presenter.close runs only once the dialog has been disposed.
                presenter.close();
            }

        };
        jDialog.addWindowListener( windowAdapter );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hide() {
        jDialog.setVisible( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show() {

        // Prefers placing the popup below the invoker and left-aligned with it. If that would
        // cross the bottom edge it goes above the invoker; if it would cross the right edge it is
        // right-aligned with the invoker. For example, with the invoker at x 1500, a dialog width
        // of 500 and a right edge at 1920, 2000 is not below 1920, so x becomes 1500 plus the link
        // width minus 500.
        if( invoker != null ) {
            Rectangle linkBounds = invoker.getBounds();
            Point p = invoker.getLocationOnScreen();
            Rectangle jdialogBounds = jDialog.getBounds();

            if( boundsScreen == null ) {
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;
                for( GraphicsDevice gD : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() ) {
                    Rectangle bounds = gD.getDefaultConfiguration().getBounds();
                    minX = Math.min( minX, bounds.x );
                    minY = Math.min( minY, bounds.y );
                    maxX = Math.max( maxX, bounds.x + bounds.width );
                    maxY = Math.max( maxY, bounds.y + bounds.height );
                }

                // Width and height hold the right and bottom edges (maxX and maxY), not extents;
                // the checks below compare screen coordinates against them.
                boundsScreen = new Rectangle( minX, minY, maxX, maxY );
            }

            // test1 is the dialog's right edge if it is left-aligned at the invoker; test2 is its
            // bottom edge if it is placed just below the invoker.
            int test1 = p.x + jdialogBounds.width;
            int test2 = p.y + linkBounds.height + jdialogBounds.height;

            boolean isRightScreenSpaceOk = test1 < boundsScreen.width;
            boolean isBottomScreenSpaceOk = test2 < boundsScreen.height;

            if( isRightScreenSpaceOk && isBottomScreenSpaceOk ) {
                jDialog.setLocation( new Point( p.x, p.y + linkBounds.height ) );
            }
            else if( isRightScreenSpaceOk && !isBottomScreenSpaceOk ) {
                jDialog.setLocation( new Point( p.x, p.y - jdialogBounds.height ) );
            }
            else if( !isRightScreenSpaceOk && isBottomScreenSpaceOk ) {
                jDialog.setLocation( new Point( p.x + linkBounds.width - jdialogBounds.width, p.y + linkBounds.height ) );
            }
            else {
                jDialog.setLocation(
                        new Point( p.x + linkBounds.width - jdialogBounds.width, p.y - jdialogBounds.height ) );
            }
        }
        else {
            // Without an invoker, the dialog is centred over the owner window.
            jDialog.setLocationRelativeTo( jDialog.getOwner() );
        }

        jDialog.setVisible( true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component asComponent() {
        return jDialog;
    }

    @Override
    public void refresh() {
        pnlContent.refresh();
    }


    @Override
    public void setSaveErrors( List<String> saveErrors ) {

        StringBuilder sb = new StringBuilder();
        // Each message is trimmed, empty ones are dropped, and the rest are joined with a comma
        // and a newline, prefixed by the localized save-error text and a newline; for example [" a
        // ", "", "b"] yields the prefix, a newline, then "a,\nb". An empty list shows nothing,
        // while a list of only blank messages shows the dialog with an empty message.
        if( saveErrors.size() > 0 ) {

            for( String problemMsg : saveErrors ) {
                problemMsg = problemMsg.trim();
                if( problemMsg.length() > 0 ) {
                    if( sb.length() > 0 ) {
                        sb.append( ",\n" );
                    }
                    sb.append( problemMsg );
                }
            }
            if( sb.length() > 0 ) {
                sb.insert( 0, "\n" );
                sb.insert( 0, MsgAdmin.getInstance().getMsg( "message.error.save" ) );
            }
            JOptionPane.showMessageDialog( jDialog, sb.toString(),
                    MsgAdmin.getInstance().getMsg( "message.error.save.title" ),
                    JOptionPane.ERROR_MESSAGE );
        }
    }

    private Component createButtonBar( boolean readOnly ) {
        JPanel btnBar = new JPanel();
        btnBar.setName( "CategoryViewImpl_pnlButton" );
        btnBar.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );

        // Column 0 fills the remaining width and holds the toast label; columns 1 to 4 hold the
        // four buttons at their preferred width.
        TableLayout layout = new TableLayout( new double[][] {
                { TableLayoutConstants.FILL, TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED,
                        TableLayoutConstants.PREFERRED, TableLayoutConstants.PREFERRED, },
                { TableLayoutConstants.PREFERRED }
        });
        layout.setHGap( 10 );
        layout.setVGap( 10 );
        btnBar.setLayout( layout );
        btnBar.add( lblToast, "0,0" );

        btnAccept = new JButton( MsgAdmin.getInstance().getMsg( "accept" ) );
        btnAccept.setName( "inet.lib.ok" );
        // In read-only mode Accept is disabled, which also disables it as the root pane's default
        // button.
        btnAccept.setEnabled( !readOnly );
        btnAccept.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Accept only calls save(true); this view does not hide or dispose the dialog
                // here.
                presenter.save( true );
            }
        } );

        JButton btnClose = new JButton( MsgAdmin.getInstance().getMsg( "cancel" ) );
        btnClose.setName( "inet.lib.cancel" );
        btnClose.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Cancel hides the dialog without asking for confirmation and without disposing
                // it, so windowClosed and presenter.close are not triggered by this button.
                hide();
            }
        } );

        btnApply = new JButton( MsgAdmin.getInstance().getMsg( "apply" ) );
        btnApply.setName( "inet.lib.apply" );
        // Apply starts disabled and is enabled only through setDirty(true).
        btnApply.setEnabled( false );
        btnApply.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                // A result greater than 0 means the save succeeded: a toast confirms it and Apply
                // is disabled again.
                if( presenter.save( false ) > 0 ) {
                    lblToast.startToastMessage( MsgAdmin.getInstance().getMsg( "message.successful.saved" ) );
                    setDirty( false );
                }
            }
        } );

        JButton help = new JButton( MsgAdmin.getInstance().getMsg( "help" ) );

        help.setName( "inet.lib.help" );
        help.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {

                HelpUtils.showHelp( helpkey, false, jDialog );

            }
        } );

        List<JButton> sortedButtons = new ArrayList<JButton>();
        sortedButtons.add( btnAccept );
        sortedButtons.add( btnClose );
        sortedButtons.add( btnApply );
        sortedButtons.add( help );

        JButton[] btns = sortedButtons.toArray( new JButton[sortedButtons.size()] );
        // The array is passed to SwingFunctions.sortButtons, and its resulting order decides which
        // button goes into which of columns 1 to 4.
        SwingFunctions.sortButtons( btns );
        for( int i = 0; i < btns.length; i++ ) {
            btnBar.add( btns[i], ( i + 1 ) + ",0" );
        }
        return btnBar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty( boolean isDirty ) {
        // Read-only mode overrides isDirty, so Apply can never be enabled there.
        if( readOnly ) {
            btnApply.setEnabled( false );
        }
        else {
            btnApply.setEnabled( isDirty );
        }
    }

}
