package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextArea;

/**
 * A dialog to enter tags for a repository resource.
 */
public class TagEditDialog extends InputDialog
{
    private TextArea tagsArea;

    private LabelEx titleLabel;

    private LabelEx descriptionLabel;

    /**
     * Create a repository tag edit dialog
     *
     * @param name the internal name of the dialog
     * @param title the title for the dialog
     * @param tags the tags to edit
     * @param messages a message bundle
     * @param listener a validator that checks the return value
     */
    public TagEditDialog( String name, String title, List<String> tags, MessageBundle messages, Validator listener )
    {
        // tagsArea and the labels come from buildContent and must exist once the super constructor
        // returns.
        super( name, title, null, listener );
        titleLabel.setText( title );
        // Tags are shown comma-separated, the same form parseTags reads back.
        tagsArea.setText( formatTags( tags ) );
        descriptionLabel.setText( messages.getMsg( "tag.res.dialog.desc" ) );
        ApplicationInstance.getActive().setFocusedComponent( tagsArea );
    }

    /**
     * Parse the tags of the textarea.
     */
    @Override
    protected Object getValue()
    {
        // Returns a List of strings built from the text, never null for a non-null text.
        return parseTags( tagsArea.getText() );
    }

    @Override
    protected void buildContent( ContentPane buttonPane )
    {
        // orientation values 5 and 6 of the Echo2 SplitPane
        SplitPane splitPane = new SplitPane( 5, new Extent( 30 ) );
        SplitPane splitPane2 = new SplitPane( 6, new Extent( 30 ) );

        titleLabel = new LabelEx();
        titleLabel.setIntepretNewlines( true );
        tagsArea = new TextArea();
        tagsArea.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsArea.setHeight( new Extent( 6, Extent.EM ) );
        descriptionLabel = new LabelEx();

        splitPane.add( titleLabel );
        splitPane2.add( descriptionLabel );
        splitPane2.add( tagsArea );
        splitPane.add( splitPane2 );

        buttonPane.add( splitPane );
    }

    @Override
    protected Extent getPaneHeight()
    {
        return new Extent( 260, Extent.PX );
    }

    @Override
    protected Extent getPaneWidth()
    {
        return new Extent( 600, Extent.PX );
    }

    /**
     * Parses the list of tags
     * @param tags the input String containing tags
     * @return a List of tags
     */
    private List<String> parseTags( String tags )
    {
        // Consecutive commas yield no empty token, but a token of only spaces is trimmed to an
        // empty tag and kept. Example: "a, b,,c" gives [a, b, c].
        StringTokenizer tokenizer = new StringTokenizer( tags, "," );
        List<String> tagList = new ArrayList<String>();
        while( tokenizer.hasMoreElements() )
        {
            String tag = (String)( tokenizer.nextElement() );
            tagList.add( tag.trim() );
        }
        return tagList;
    }

    /**
     * Format a list of tags for the textarea.
     * @param tagList a list of tags
     * @return a string with all tags
     */
    private String formatTags( List<String> tagList )
    {
        StringBuffer buffy = new StringBuffer();
        // Null or empty input gives "". Elements are joined with ", ", and a null element is
        // written as "null".
        if( tagList != null && tagList.size() != 0 )
        {
            Iterator<String> it = tagList.iterator();
            boolean hasMore = it.hasNext();
            while( hasMore )
            {
                String next = it.next();
                buffy.append( String.valueOf( next ) );
                hasMore = it.hasNext();
                if( hasMore )
                {
                    buffy.append( ", " );
                }
            }

            return buffy.toString();
        }
        return "";
    }

}
