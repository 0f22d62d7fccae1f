package com.inet.report.configuration.view;

import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.Configuration;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.configuration.util.HelpUtils;
import com.inet.report.configuration.util.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Default implementation of {@link MainView}. Builds a main window filled with a {@link ConfigContentPanel}.
 * The content panel gets the same {@link Presenter}.
 */
public class MainViewFrame extends JFrame implements MainView
{

    /**
     * The button to close the window and exit the application.
     */
    private JButton closeButton;

    /**
     * The button to open the help page.
     */
    private JButton helpButton;

    /**
     * The main content panel which contains the editor panels.
     */
    private ConfigContentPanel contentPanel;

    /**
     * Visibility hint for the properties.
     */
    private final int visibility;

    /**
     * Creates a new {@link MainView} implementation.
     *
     * @param visibility the visibility hint to show only the relevant properties.
     */
    public MainViewFrame( int visibility )
    {
        // The visibility hint must be stored before initLayout, because the content panel is
        // created there with it.
        this.visibility = visibility;
        setTitle( MsgAdmin.getInstance().getMsg( "mainview.title" ) );
        setIconImage( SwingUtils.loadIcon( "config_16.png" ).getImage() );
        setSize( 900, 600 );
        // Closing the window ends the whole JVM, not only this frame.
        setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        // initLayout must run before bind: it creates closeButton and helpButton, and bind
        // attaches listeners to them.
        initLayout();
        bind();
    }

    /**
     * Initializes the content pane and directly assign the {@link ConfigContentPanel} to it.
     */
    private void initLayout()
    {
        Container contentPane = getContentPane();
        contentPane.setName( "MainViewImpl_contentPane" );
        contentPane.setLayout( new BorderLayout() );
        addButtonBar( contentPane );

        // The frame passes itself to the content panel. setPresenter, setConfigurations and
        // setGroups forward to this panel, so they only work after the constructor has finished.
        contentPanel = new ConfigContentPanel( this, visibility );
        contentPane.add( contentPanel, BorderLayout.CENTER );
    }

    /**
     * Builds the header and the button bar and adds them to the container.
     *
     * @param contentPane the buttonbar will be added to this container.
     */
    private void addButtonBar( Container contentPane )
    {
        ImageIcon icon = SwingUtils.loadIcon( "config_48.png" );
        contentPane.add( LaF.createNorthPanel( MsgAdmin.getInstance().getMsg( "mainview.head" ),
            MsgAdmin.getInstance().getMsg( "mainview.head.description" ), icon ), BorderLayout.NORTH );
        JPanel buttonBar = new JPanel();
        buttonBar.setName( "MainViewImpl_pnlButtonBar" );
        // Column 0 fills the free width (-1), which pushes the buttons to the right. The two
        // preferred-size columns (-2) hold one button each.
        TableLayout tl = new TableLayout( new double[][]{
            { -1, -2, -2 },
            { -2 }} );
        tl.setHGap( 10 );
        tl.setVGap( 10 );
        buttonBar.setLayout( tl );
        buttonBar.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
            BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
        closeButton = new JButton( MsgAdmin.getInstance().getMsg( "close" ) );
        closeButton.setName( "inet.lib.ok" );
        helpButton = new JButton( MsgAdmin.getInstance().getMsg( "help" ) );
        helpButton.setName( "inet.lib.help" );

        List<JButton> buttons = new ArrayList<JButton>();
        buttons.add( closeButton );
        buttons.add( helpButton );
        JButton[] arrButtons = buttons.toArray( new JButton[buttons.size()] );
        // sortButtons reorders the array in place. The loop below places the buttons in that
        // order, not in the order they were added.
        SwingFunctions.sortButtons( arrButtons );
        for( int i = 0; i < arrButtons.length; i++ )
        {
            // Buttons start at column 1 because column 0 is the filler.
            buttonBar.add( arrButtons[i], (i + 1) + ",0" );
        }
        contentPane.add( buttonBar, BorderLayout.SOUTH );
    }

    /**
     * Binds the actions to the buttons.
     */
    private void bind()
    {
        closeButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The frame is disposed before the exit call.
                dispose();
                System.exit( 0 );
            }
        } );
        helpButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                HelpUtils.showHelp( "configuration", false, MainViewFrame.this );
            }
        } );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.view.MainView#setPresenter(
     * com.inet.report.configuration.view.MainView.Presenter)
     */
    public void setPresenter( Presenter presenter )
    {
        contentPanel.setPresenter( presenter );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.view.MainView#setConfigurations(java.util.List)
     */
    public void setConfigurations( List<Configuration> configs )
    {
        contentPanel.setConfigurations( configs );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.view.MainView#setGroups(java.util.List)
     */
    public void setGroups( List<ConfigGroup> groups )
    {
        contentPanel.initConfigGroups( groups );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.configuration.view.MainView#showView()
     */
    public void showView()
    {
        // Centers the window inside the usable area of its screen, excluding taskbars. For
        // example, a 1920x1080 screen with a 40 px bottom inset and a 900x600 window gives x = 960
        // - 450 + 0 = 510 and y = 520 - 300 + 0 = 220.
        Rectangle screenRectangle = getGraphicsConfiguration().getBounds();
        // screen insets
        Insets insets = getToolkit().getScreenInsets( getGraphicsConfiguration() );
        Rectangle sr = new Rectangle( screenRectangle.x + insets.left, screenRectangle.y + insets.top,
            screenRectangle.width - (insets.left + insets.right), screenRectangle.height
                - (insets.top + insets.bottom) );
        setLocation( (sr.width / 2) - (getWidth() / 2) + insets.left, (sr.height / 2) - (getHeight() / 2) + insets.top );
        setVisible( true );
    }
}
