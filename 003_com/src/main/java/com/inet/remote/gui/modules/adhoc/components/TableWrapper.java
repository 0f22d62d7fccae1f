package com.inet.remote.gui.modules.adhoc.components;

import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.template.TemplateButtons;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;

/**
 * Panel with a table that has an optional title with buttons and a small hint text at the top of the table.
 */
public class TableWrapper extends ContentPane {

    private Label hintLabel = null;

    /**
     * The table that will change the style name on disabled.
     */
    private ContentPane innerPane;

    /**
     * Create a {@link ContentPane} with a title and buttons in the header and a optional table row hint. If no title
     * is given, then the table is added without the title.
     * 
     * @param table the table content
     * @param titleText the text of the title
     * @param hintText the text of the hint
     * @param buttons the buttons at the right side of the title.
     * @see TemplateButtons#createTitle(String, Button...)
     */
    public TableWrapper( Component table, String titleText, String hintText, Button... buttons ) {
        ContentPane outer = new ContentPane();
        outer.setStyleName( AdHocStyle.tableWrapperOuter.getName() );
        innerPane = new ContentPane();
        innerPane.setStyleName( AdHocStyle.tableWrapperInner.getName() );

        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        table.setLayoutData( layout );

        // With a hint, the table sits below a 16 pixel hint row in a split pane; without one,
        // setHint does nothing.
        if( hintText != null ) {
            SplitPane split = new SplitPane( 6 );
            split.setStyleName( AdHocStyle.tableWrapperSplit.getName() );
            split.setSeparatorPosition( new Extent( 16 ) );
            split.setSeparatorHeight( new Extent( 4 ) );

            hintLabel = new Label( hintText );
            hintLabel.setStyleName( AdHocStyle.labelHintSmall.getName() );
            SplitPaneLayoutData hintLayout = new SplitPaneLayoutData();
            hintLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
            hintLabel.setLayoutData( hintLayout );
            split.add( hintLabel );

            ContentPane pane = new ContentPane();
            pane.add( table );

            split.add( pane );
            innerPane.add( split );
        } else {
            innerPane.add( table );
        }
        // Without a title, the outer styled pane is not used and innerPane is added directly.
        if( titleText == null ) {
            add( innerPane );
        } else {
            outer.add( innerPane );
            // The title sits in a fixed 20 pixel top pane above the outer pane that holds the
            // table.
            SplitPane split = new SplitPane( 5, new Extent( 20 ) );
            Component title = TemplateButtons.createTitle( titleText, buttons );
            split.add( title );
            split.add( outer );
            add( split );
        }
    }

    /**
     * Set the hint and update the style name of the hint.
     * 
     * @param text the hint
     * @param error true, if the hint shows an error description.
     */
    public void setHint( String text, boolean error ) {
        if( hintLabel != null ) {
            hintLabel.setStyleName( error ? AdHocStyle.labelHintSmallError.getName()
                : AdHocStyle.labelHintSmall.getName() );
            hintLabel.setText( text );
        }
    }

    @Override
    public void setEnabled( boolean enabled ) {
        // Only innerPane's style reflects the disabled state; children are handled by
        // super.setEnabled.
        if( enabled ) {
            innerPane.setStyleName( AdHocStyle.tableWrapperInner.getName() );
        } else {
            innerPane.setStyleName( AdHocStyle.tableWrapperInnerDisabled.getName() );
        }
        super.setEnabled( enabled );
    }

    /**
     * Factory for wrapping the component in a {@link TableWrapper}.
     * 
     * @param table the table of the wrapper.
     * @param titleText the title text or null if no title should be enabled
     * @param hintText the optional hint
     * @param buttons additional buttons at the right side of the title.
     * @return the wrapper, not null
     * @see #TableWrapper(Component, String, String, Button...)
     */
    public static TableWrapper create( Component table, String titleText, String hintText, Button... buttons ) {
        return new TableWrapper( table, titleText, hintText, buttons );
    }
}
