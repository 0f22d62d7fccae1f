package com.inet.report.configuration.view;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.configuration.util.HelpUtils;
import com.inet.report.configuration.util.SwingUtils;

import info.clearthought.layout.TableLayout;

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
import javax.swing.KeyStroke;

/**
 * Implementation of {@link CategoryView}.
 */
public class CategoryViewImpl implements CategoryView
{
    /**
     * Presenter
     */
    private DialogContext presenter;

    /**
     * Editor dialog
     */
    private JDialog dialog;

    /**
     * Listener to handle close actions (e.g. from close button)
     */
    private WindowAdapter windowListener;

    /**
     * The content panel which contains the editor
     */
    private final CategoryContentPanel contentPanel;

    /**
     * Anchor component used to place the dialog on, or <code>null</code> if uded as a dialog
     */
    private JComponent anchorComponent = null;

    /**
     * ESC-key action for the editor dialog
     */
    private AbstractAction escapeAction = new AbstractAction()
    {

        /**
         * { @inheritDoc }
         */
        public void actionPerformed( ActionEvent e )
        {
            // Escape behaves like the window close button. It asks for confirmation only when
            // there are unsaved changes. dispose then triggers windowClosed, which closes the
            // presenter.
            if( presenter.hasChanges() )
            {
                int value = JOptionPane.showConfirmDialog( dialog,
                                          MsgAdmin.getInstance().getMsg( "message.confirm.cancel" ),
                                          MsgAdmin.getInstance().getMsg( "message.confirm.cancel.title" ),
                                          JOptionPane.YES_NO_OPTION );
                if( value == JOptionPane.YES_OPTION )
                {
                    dialog.dispose();
                }
            }
            else
            {
                dialog.dispose();
            }
        }
    };

    /**
     * Result of graphics devices as a single bounding rectangle
     */
    private Rectangle screenBounds = null;

    /**
     * Message area label
     */
    private MessagePanel messageLabel = new MessagePanel();

    /**
     * Help topic for this editor
     */
    private final String helpTopic;

    /**
     * Apply button in dialogs button panel
     */
    private JButton applyButton;

    /**
     * OK button in dialogs button panel
     */
    private JButton okButton;

    /**
     * If the editor is readonly
     */
    private boolean readOnly;

    /**
     * Creates a new CategoryView impl
     * 
     * @param parent as parent for the dialog
     * @param contentPanel the content components
     * @param presenter the parent
     * @param description short description to be displayed in the header
     * @param iconFileName name of the icon to be displayed in the header
     * @param title
     * @param helpTopic
     * @param readOnly <code>true</code> if the editor shall be readonly; <code>false</code> otherwise
     */
    public CategoryViewImpl(  Window parent, CategoryContentPanel contentPanel, DialogContext presenter,
                             String description, String iconFileName, String title, String helpTopic, boolean readOnly )
    {
        // Unanchored variant: anchored is false, so the header with description and icon is shown.
        this (parent, contentPanel, presenter, description, iconFileName, title, helpTopic, readOnly, null, false);
    }

    /**
     * Creates a new CategoryView impl
     * 
     * @param parent as parent for the dialog
     * @param contentPanel the content components
     * @param presenter the parent
     * @param description short description to be displayed in the header
     * @param iconFileName name of the icon to be displayed in the header
     * @param title
     * @param helpTopic
     * @param readOnly <code>true</code> if the editor shall be readonly; <code>false</code> otherwise
     * @param anchorComponent a anchor component to place the dialog relative to this component or <code>null</code> if used as dialog
     */
    public CategoryViewImpl(  Window parent, CategoryContentPanel contentPanel, DialogContext presenter,
                             String description, String iconFileName, String title, String helpTopic, boolean readOnly,
                             JComponent anchorComponent )
    {
        // anchored is true here even when anchorComponent is null, so this variant never shows a
        // header.
        this (parent, contentPanel, presenter, description, iconFileName, title, helpTopic, readOnly, anchorComponent, true);
    }

    /**
     * Creates a new CategoryView impl
     * 
     * @param parent as parent for the dialog
     * @param contentPanel the content components
     * @param presenter the parent
     * @param description short description to be displayed in the header
     * @param iconFileName name of the icon to be displayed in the header
     * @param title
     * @param readOnly <code>true</code> if the editor shall be readonly; <code>false</code> otherwise
     * @param anchorComponent a anchor component to place the dialog relative to this component or <code>null</code> if used as dialog
     * @param anchored <code>true</code>, if the dialog is placed at the anchor component and shows no header
     */
    private CategoryViewImpl(  Window parent, CategoryContentPanel contentPanel, DialogContext presenter,
                             String description, String iconFileName, String title, String helpTopic,
                             boolean readOnly, JComponent anchorComponent, boolean anchored )
    {
        this.contentPanel = contentPanel;
        this.presenter = presenter;
        this.helpTopic = helpTopic;
        this.anchorComponent = anchorComponent;
        this.readOnly = readOnly;

        // add apply, help, ok, cancel buttons
        JPanel pnlWrapper = new JPanel();
        pnlWrapper.setName("CategoryViewImpl_pnlWrapper");
        pnlWrapper.setLayout( new BorderLayout() );
        // This must run before setDefaultButton below, because it assigns okButton and
        // applyButton.
        Component buttonPanel = createButtonPanel( readOnly );
        pnlWrapper.add( buttonPanel, BorderLayout.CENTER );
        if (!anchored)
        {
            // header with description and icon
            String descriptionText = description;
                // if category requires plus license and no plus license is found
            ConfigCategory category = contentPanel.getCategory();
            // For a category lacking the plus license while some child requires it, a red notice
            // is appended. The header text is HTML, so <br> starts a new line. A null description
            // is treated as empty, so no leading break is added.
            if (category != null && !category.isHavePlusLicense() && category.hasChildWhichRequiresPlusLicense() ) // has a child which requires a plus license
            {

                if (descriptionText == null)
                {
                    descriptionText = "";
                }
                else
                {
                    descriptionText += "<br>";
                }

                descriptionText += "<font color=\"#AA0000\">" //message should be shown red 
                + MsgAdmin.getInstance().getMsg( "categoryPlusLicenseRequired" ) + "</font>";
            }
            // The header title is blank spaces, and the description carries the text.
            contentPanel.add( LaF.createNorthPanel( "  ", descriptionText, SwingUtils.loadImage( iconFileName ) ), BorderLayout.NORTH );
        }
    // the dialog buttons
        contentPanel.add( pnlWrapper, BorderLayout.SOUTH );

        // Read-only dialogs get a suffix in the title. An anchor's label set below replaces the
        // whole title, suffix included.
        if(readOnly) {
            title += "  (" + MsgAdmin.getInstance().getMsg( "config.category.header.readonly" ) + ")";
        }

        // DOCUMENT_MODAL blocks the other windows of the same document. setVisible(true) in show()
        // does not return until the dialog is hidden or disposed.
        dialog = new JDialog( parent, title, Dialog.ModalityType.DOCUMENT_MODAL );
        // Closing is handled by windowListener, so the confirmation prompt can veto it.
        dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        dialog.setName("CategoryViewImpl_jDialog");
        if (anchorComponent!=null)
            dialog.setTitle( anchorComponent.getClientProperty( "label" ).toString() );
        dialog.getContentPane().add( contentPanel );
        // Enter triggers the OK button, which saves and closes. This has no effect in read-only
        // mode, where the button is disabled.
        dialog.getRootPane().setDefaultButton( okButton );
        // pack must happen here: show() reads the packed dialog size to decide the placement.
        dialog.pack();

        // set the escape key and help key.
        contentPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                "escape" );
        contentPanel.getActionMap().put( "escape", escapeAction );
        contentPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ),
                "help" );
        contentPanel.getActionMap().put( "help", new AbstractAction()
        {

            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.showHelp( CategoryViewImpl.this.helpTopic, false, dialog );
            }
        } );

        // asks for confirmation before closing with unsaved changes and closes the presenter
        // once the dialog has been disposed.
        windowListener = new WindowAdapter()
        {

            public void windowClosing( WindowEvent e )
            {
                if( presenter.hasChanges() )
                {
                    int value = JOptionPane.showConfirmDialog( dialog,
                                              MsgAdmin.getInstance().getMsg( "message.confirm.cancel" ),
                                              MsgAdmin.getInstance().getMsg( "message.confirm.cancel.title" ),
                                              JOptionPane.YES_NO_OPTION );
                    if( value == JOptionPane.YES_OPTION )
                    {
                        dialog.dispose();
                    }
                }
                else
                {
                    dialog.dispose();
                }
            }

            // This fires only after dispose. hide() and the cancel button only make the dialog
            // invisible, so the presenter is not closed by them.
            public void windowClosed( WindowEvent e )
            {
                CategoryViewImpl.this.presenter.close();
            }

        };
        dialog.addWindowListener( windowListener );
    }


    /**
     * Hides the dialog without calling the presenter
     */
    public void hide()
    {
        // setVisible(false) does not dispose the dialog, so no windowClosed event reaches the
        // presenter.
        dialog.setVisible( false );
    }

    /**
     * Shows the dialog, placed at the anchor component if there is one
     */
    public void show()
    {
        if (anchorComponent!=null)
        {
            // position dialog under the anchored component
            Rectangle anchorbounds = anchorComponent.getBounds();
            // absolute position on screen
            Point anchorloc = anchorComponent.getLocationOnScreen();

            Rectangle dialogBounds = dialog.getBounds();
            // The union of all screens is computed once and cached for later calls.
            if( screenBounds == null )
            {
                int leftMost = Integer.MAX_VALUE;
                int topMost = Integer.MAX_VALUE;
                int rightMost = Integer.MIN_VALUE;
                int bottomMost = Integer.MIN_VALUE;

                GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

                GraphicsDevice[] screenDevices = graphicsEnvironment.getScreenDevices();

                for( GraphicsDevice graphicsDevice : screenDevices )
                {
                    Rectangle screenBounds = graphicsDevice.getDefaultConfiguration().getBounds();
                    leftMost = Math.min( leftMost, screenBounds.x );
                    topMost = Math.min( topMost, screenBounds.y );
                    rightMost = Math.max( rightMost, screenBounds.x + screenBounds.width );
                    bottomMost = Math.max( bottomMost, screenBounds.y + screenBounds.height );
                }
                // width and height hold the right and bottom edge coordinates, not sizes, which is
                // what the fit checks compare against. For example, two 1920x1080 screens side by
                // side give (0, 0, 3840, 1080).
                screenBounds = new Rectangle( leftMost, topMost, rightMost, bottomMost );
            }

            // xf is the dialog's right edge if it is aligned to the anchor's left. yf is its
            // bottom edge if it is placed below the anchor.
            int xf = anchorloc.x + dialogBounds.width;
            int yf = anchorloc.y + anchorbounds.height + dialogBounds.height;
            boolean fitOnScreenX = xf < screenBounds.width;
            boolean fitOnScreenY = yf < screenBounds.height;

            // Below the anchor if it fits. Otherwise it goes above, and if it also overflows to
            // the right, it is aligned to the anchor's right edge instead.
            if( fitOnScreenX && fitOnScreenY )
                dialog.setLocation( new Point( anchorloc.x, anchorloc.y + anchorbounds.height ) );
            else if( fitOnScreenX && !fitOnScreenY )
                dialog.setLocation( new Point( anchorloc.x, anchorloc.y - dialogBounds.height ) );
            else if( !fitOnScreenX && fitOnScreenY )
                dialog.setLocation( new Point( anchorloc.x + anchorbounds.width - dialogBounds.width, anchorloc.y
                        + anchorbounds.height ) );
            else
                // !fitOnScreenX && !fitOnScreenY
                dialog.setLocation( new Point( anchorloc.x + anchorbounds.width - dialogBounds.width, anchorloc.y
                        - dialogBounds.height ) );
        }
        else
        {
            // center the dialog on its owner
            dialog.setLocationRelativeTo( dialog.getOwner() );
        }

        dialog.setVisible( true );
    }


    /**
     * {@inheritDoc}
     * @see com.inet.report.configuration.view.CategoryView#getComponent()
     */
    public Component getComponent()
    {
        return dialog;
    }

    /**
     * Calls a refresh on all renderers
     */
    public void refresh()
    {
        contentPanel.refresh();
    }


    /**
     * {@inheritDoc}
     * @see com.inet.report.configuration.view.CategoryView#showErrors(java.util.List)
     */
    public void showErrors( List<String> saveErrors )
    {
        // An empty list shows nothing. Blank entries are skipped and the rest are joined with
        // ",\n". For example, [" a ", "", "b"] becomes the header, a newline, then "a,\nb". If
        // every entry is blank, an empty error dialog is still shown.
        if( saveErrors.size() > 0 )
        {
            StringBuilder messages = new StringBuilder();
            for( String saveError : saveErrors )
            {
                saveError = saveError.trim();
                if( saveError.length() > 0 )
                {
                    if( messages.length() > 0 )
                    {
                        messages.append( ",\n" );
                    }
                    messages.append( saveError );
                }
            }
            if( messages.length() > 0 )
            {
                messages.insert( 0, "\n" );
                messages.insert( 0, MsgAdmin.getInstance().getMsg( "message.error.save" ) );
            }
            JOptionPane.showMessageDialog( dialog, messages.toString(),
                    MsgAdmin.getInstance().getMsg( "message.error.save.title" ), JOptionPane.ERROR_MESSAGE );
        }
    }

    /**
     * Constructs and returns the dialogs button panel containing ok, cancel, apply, and help buttons
     * @param readOnly <code>true</code> if the editor's components are readonly; <code>false</code> otherwise
     * @return the constructed and complete button panel
     */
    private Component createButtonPanel( boolean readOnly )
    {

        JPanel pnlButton = new JPanel();
        pnlButton.setName("CategoryViewImpl_pnlButton");
        pnlButton.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        // Column 0 fills the remaining width and holds the message label. The four preferred-size
        // columns hold the buttons.
        TableLayout tl = new TableLayout( new double[][]{
            { -1, -2, -2, -2, -2 },
            { -2 }} );
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        pnlButton.setLayout( tl );
        // The message label fills column 0, to the left of the buttons.
        pnlButton.add( messageLabel, "0,0" );
        okButton = new JButton( MsgAdmin.getInstance().getMsg( "accept" ) );
        okButton.setName( "inet.lib.ok" );
        okButton.setEnabled( !readOnly );
        okButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                presenter.save(true);
            }
        } );

        JButton cancelButton = new JButton( MsgAdmin.getInstance().getMsg( "cancel" ) );
        cancelButton.setName( "inet.lib.cancel" );
        cancelButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                hide();
            }
        } );

        applyButton = new JButton( MsgAdmin.getInstance().getMsg( "apply" ) );
        applyButton.setName( "inet.lib.apply" );
        // Apply starts disabled and is enabled only through setDirty.
        applyButton.setEnabled( false );
        applyButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                // A result of 0 means an invalid value. In that case the dialog stays dirty and no
                // success message is shown.
                if( presenter.save(false) > 0 )
                {
                    messageLabel.showMessage( MsgAdmin.getInstance().getMsg( "message.successful.saved" ) );
                    setDirty( false );
                }
            }
        } );
        JButton btnHelp = new JButton( MsgAdmin.getInstance().getMsg( "help" ) );
        btnHelp.setName( "inet.lib.help" );
        btnHelp.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.showHelp( helpTopic, false, dialog );
            }
        });

        List<JButton> buttons = new ArrayList<JButton>();
        buttons.add( okButton );
        buttons.add( cancelButton );
        buttons.add( applyButton );
        buttons.add( btnHelp );
        JButton[] arrButtons = buttons.toArray( new JButton[buttons.size()] );

        // sortButtons reorders the array in place. Buttons are placed from column 1 in the
        // resulting order.
        SwingFunctions.sortButtons( arrButtons );

        for( int i = 0; i < arrButtons.length; i++ )
        {
            pnlButton.add( arrButtons[i], (i + 1) + ",0" );
        }

        return pnlButton;
    }

    /**
     * {@inheritDoc}
     */
    public void setDirty( boolean isDirty )
    {
        // A read-only editor never enables apply, whatever the dirty state.
        applyButton.setEnabled( !readOnly && isDirty );
    }



}
