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
 * A dialog with a box for entering tags.
 * 
 */
public class TagsDialog
    extends EditDialog
{
    private TextArea tagsArea;

    private LabelEx titleLabel;

    private LabelEx descriptionLabel;


    /**
     * Creates a new instance.
     * 
     * @param titleAndButton the TitleText and the OK ButtonText
     * @param dialogTitle the title of the Dialog
     * @param actualTags a list of the actual tags that will be shown in the textfield
     * @param i18n containing the language specific text
     * @param validator the validator for the data
     */
    public TagsDialog( String titleAndButton, String dialogTitle, List actualTags, MessageBundle i18n,
                       Validator validator )
    {
        // The base constructor calls buildContent, so the widgets used below already exist.
        super( titleAndButton, dialogTitle, null, validator );
        titleLabel.setText( dialogTitle );
        tagsArea.setText( joinTags( actualTags ) );
        descriptionLabel.setText( i18n.getText( "tag.res.dialog.desc" ) );
        ApplicationInstance.getActive().setFocusedComponent( tagsArea );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getValue()
    {
        return parseTags( tagsArea.getText() );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent( ContentPane contentPane )
    {
        SplitPane mainSplitPane = new SplitPane( 5, new Extent( 30 ) );
        SplitPane splitUpAndDown = new SplitPane( 6, new Extent( 30 ) );
        titleLabel = new LabelEx();
        titleLabel.setIntepretNewlines( true );
        tagsArea = new TextArea();
        tagsArea.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsArea.setHeight( new Extent( 6, Extent.EM ) );
        descriptionLabel = new LabelEx();
        mainSplitPane.add( titleLabel );
        splitUpAndDown.add( descriptionLabel );
        splitUpAndDown.add( tagsArea );
        mainSplitPane.add( splitUpAndDown );
        contentPane.add( mainSplitPane );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultHeight()
    {
        return new Extent( 260, Extent.PX );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultWidth()
    {
        return new Extent( 600, Extent.PX );
    }


    /**
     * Converts the comma separated String into a List.
     * 
     * @param str The comma separated String
     * @return The List with every Tag as single Element
     */
    private List parseTags( String str )
    {
        // Empty entries between two commas are skipped by the tokenizer, but entries made only of
        // spaces become empty tags after trim.
        StringTokenizer st = new StringTokenizer( str, "," );
        List result = new ArrayList();
        while( st.hasMoreElements() )
        {
            result.add( ( (String)st.nextElement() ).trim() );
        }
        return result;
    }


    /**
     * converts the List of Tags into a ", " separated String
     * 
     * @param list The List of Tags
     * @return The ", " separated String
     */
    private String joinTags( List list )
    {
        StringBuffer sb = new StringBuffer();
        // A null or empty list gives an empty text area.
        if( list == null || list.size() == 0 )
        {
            return "";
        }

        boolean addSeparator;
        Iterator iter = list.iterator();
        // Writes ", " only between tags, e.g. [a, b] -> "a, b", which parseTags splits and trims
        // back to the same list.
        if( addSeparator = iter.hasNext() )
        {
            do
            {
                sb.append( String.valueOf( (String)iter.next() ) );
                if( addSeparator = iter.hasNext() )
                {
                    sb.append( ", " );
                }
            }
            while( addSeparator );
        }
        return sb.toString();
    }
}
