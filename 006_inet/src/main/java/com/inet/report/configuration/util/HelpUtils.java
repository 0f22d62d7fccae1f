package com.inet.report.configuration.util;

import com.inet.report.BaseUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.Locale;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.InvalidHelpSetContextException;
import javax.help.Map;
import javax.help.SwingHelpUtilities;
import javax.swing.SwingUtilities;

/**
 * Help helper, creates the help components and shows the help.
 */
public class HelpUtils {

    private static transient DefaultHelpBroker helpBroker;

    private static transient javax.help.HelpSet helpSet;

    /**
     * Show help window<br>
     * The help components are initialized on the first call. If a parent is given and differs from the
     * help broker's window presentation, a displayed help is hidden and the parent becomes the activation window.
     *
     * @param helpId The help id to set
     * @param toggle if true the current help id is kept if there is one, otherwise the given help id is shown
     * @param parent The parent window to use
     */
    public static void showHelp( String helpId, boolean toggle, Window parent ) {
        initHelp( parent );
        if( helpBroker != null && helpSet != null ) {
            if( parent != null ) {
                //for all subsequent activates the local parent, so the helpWindow is contained in the modal dialog
                if( !parent.equals( helpBroker.getWindowPresentation() ) ) {
                    if( helpBroker.isDisplayed() ) {
                        helpBroker.setDisplayed( false );
                    }
                    helpBroker.setActivationWindow( parent );
                }
            }
            if( toggle ) {
                Map.ID currentID = helpBroker.getCurrentID();
                if( currentID != null ) {
                    try {
                        helpBroker.setCurrentID( currentID );
                    } catch( InvalidHelpSetContextException e ) {
                        helpBroker.setCurrentID( helpId );
                    }
                } else {
                    helpBroker.setCurrentID( helpId );
                }
            } else {
                helpBroker.setCurrentID( helpId );
            }
            if( !helpBroker.isDisplayed() ) {
                helpBroker.setDisplayed( true );
            } else {
                // the help is already displayed: bring its window to the front again
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        //current Window
                        Window helpWindow = helpBroker.getWindowPresentation().getHelpWindow();
                        helpWindow.toFront();
                        helpWindow.setVisible( false );
                        helpWindow.setVisible( true );
                        helpWindow.requestFocus();
                    }
                } );
            }
        }
    }

    /**
     * Init the help components that searches an can display a context id.<br>
     * Does nothing if the help set and the help broker are already created.
     *
     * @param parent The parent component
     */
    static void initHelp( Window parent ) {
        try {
            if( helpSet != null && helpBroker != null ) {
                return;
            }

            ClassLoader loader = BaseUtils.getUpdateableClassLoader();
            URL helpUrlDE = loader.getResource( "help/configuration/de/configuration_configuration_de.hs" );
            URL helpUrlEN = loader.getResource( "help/configuration/en/configuration_configuration_en.hs" );
            if( helpUrlEN == null ) {
                loader = HelpUtils.class.getClassLoader();
                helpUrlDE = loader.getResource( "help/configuration/de/configuration_configuration_de.hs" );
                helpUrlEN = loader.getResource( "help/configuration/en/configuration_configuration_en.hs" );
            }
            SwingHelpUtilities.setContentViewerUI( "com.inet.report.configuration.util.ExternalLinkContentViewerUI" );
            // only the language decides which help set is used
            if( Locale.getDefault().getLanguage().equalsIgnoreCase( Locale.GERMAN.getLanguage() ) ) {
                helpSet = new javax.help.HelpSet( loader, helpUrlDE );
            } else {
                helpSet = new javax.help.HelpSet( loader, helpUrlEN );
            }
            helpBroker = (DefaultHelpBroker)helpSet.createHelpBroker( "Config Help" );
            positionHelpWindow( parent );
        } catch( Throwable e ) {
            BaseUtils.error( "Unable to find help files for configuration!" );
            BaseUtils.error( e );
        }
    }

    /**
     * Sizes the help window to the usable screen area minus a margin of 15% on each side and places it accordingly.
     */
    static void positionHelpWindow( Component parent ) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Insets insets = tk.getScreenInsets( parent.getGraphicsConfiguration() );
        Dimension screenSize = tk.getScreenSize();
        int screenWidth = screenSize.width - insets.left - insets.right;
        int screenHeight = screenSize.height - insets.top - insets.bottom;
        int horizontalSpace = new Double( screenWidth * 0.15 ).intValue();
        int verticalSpace = new Double( screenHeight * 0.15 ).intValue();
        helpBroker.setSize( new Dimension( screenWidth - horizontalSpace * 2, screenHeight - verticalSpace * 2 ) );
        int x = insets.left + horizontalSpace;
        int y = insets.top + verticalSpace;
        helpBroker.setLocation( new Point( x, y ) );
    }
}
