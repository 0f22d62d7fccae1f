package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Choice dialog.
 * 
 *
 */
public class ChoiceDialog {

    private int result = 0;
    private List<String> choices;

    /**
     * Create new ChoiceDialog
     * 
     * @param title The title
     * @param message The message
     * @param choiceNames the labels of the choice buttons
     * @param defaultChoice the choice whose button gets the focus
     * @param listener The window pane listener for events.
     */
    public ChoiceDialog( String title, String message, String[] choiceNames, String defaultChoice, WindowPaneListener listener ) {
        super();
        ApplicationInstance app = ApplicationInstance.getActive();
        // This stays -1 until a choice button is pressed, so closing the window another way leaves
        // it at -1.
        result = -1;

        choices = new ArrayList<String>(Arrays.asList( choiceNames ));

        // create WindowPane
        final WindowPane window = new WindowPane( title, new Extent( 600 ), new Extent( 300 ) );
        window.setModal( true );
        window.setResizable( true );
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new Insets( 10 ) );

        Grid div = new Grid(1);
        div.setInsets( new Insets( 5 ) );
        div.setWidth(new Extent(100, Extent.PERCENT));
        div.setHeight(new Extent(100, Extent.PERCENT));

        LabelEx label = new LabelEx( message );
        label.setIntepretNewlines( true );
        div.add( label );

        if( listener!=null )
        {
          window.addWindowPaneListener( listener );
        }
        // div for the buttons
        Grid buttons = new Grid(choiceNames.length);
        // There is one grid column per choice, so all buttons share a single row.
        buttons.setInsets( new Insets( 5 ) );
        buttons.setWidth(new Extent(100, Extent.PERCENT));
        
        Button defaultButton = null; //for focus.
        for (final String choice : choiceNames) {
          Button b = new Button(choice);
          // The render id drops non-word characters, so "Save As..." becomes "choiceSaveAs". Names
          // that differ only in such characters share an id.
          b.setRenderId("choice"+choice.replaceAll("\\W", ""));
          b.addActionListener( new ActionListener()
          {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // indexOf returns the first match, so duplicate names report the index of the
                // first one.
                result = choices.indexOf(choice);
                window.userClose();
            }
          } );
          
          // The match is exact and case-sensitive. If several buttons match, the last one gets
          // focus; if none match, no button is focused.
          if ( choice.equals(defaultChoice) )
          {
             defaultButton = b;
          }
          
          buttons.add( b );
        }
        div.add( buttons );

        window.add( div );

        // Add the window to the default window.
        app = ApplicationInstance.getActive();
        app.getDefaultWindow().getContent().add( window );
        if ( defaultButton != null )
         app.setFocusedComponent( defaultButton );

        // Show the window.
        window.setVisible( true );
    }

    /**
     * Get the result.
     * 
     * @return int Returns the index of the selected button.
     */
    public int getResult() {
        // The value is -1 if the dialog was closed without pressing a button.
        return result;
    }

}
