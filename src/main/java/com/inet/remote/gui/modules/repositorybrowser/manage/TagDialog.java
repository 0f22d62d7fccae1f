package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.TextArea;

/**
 * A dialog to edit the tags of a resource: the tags are entered comma separated; OK passes the list of tags to the
 * validator, which saves them or returns an error.
 */
public class TagDialog extends BaseDialog
{

    private TextArea tagsArea;

    private Label    descriptionLabel;

    /**
     * Creates and shows the dialog.
     *
     * @param title the title of the dialog
     * @param message the text above the tags
     * @param tags the current tags
     * @param msg the messages of the repository browser
     * @param validator gets the new list of tags, returns null or an error message
     */
    public TagDialog( String title, String message, List<String> tags, Msg msg, PermissionValidator validator )
    {
        super( title, message, null, validator == null ? null : value -> validator.validate( value ) );
        tagsArea.setText( tags == null ? "" : String.join( ", ", tags ) );
        descriptionLabel.setText( message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent( ContentPane content )
    {
        Column column = new Column();
        column.setCellSpacing( new Extent( 5 ) );
        descriptionLabel = new Label();
        tagsArea = new TextArea();
        tagsArea.setWidth( new Extent( 99, Extent.PERCENT ) );
        tagsArea.setHeight( new Extent( 6, Extent.EM ) );
        column.add( descriptionLabel );
        column.add( tagsArea );
        content.add( column );
    }

    /**
     * The entered tags, without empty entries.
     *
     * @return the list of tags
     */
    @Override
    protected Object getValue()
    {
        ArrayList<String> tags = new ArrayList<>();
        for( String tag : tagsArea.getText().split( "," ) )
        {
            if( !tag.trim().isEmpty() )
            {
                tags.add( tag.trim() );
            }
        }
        return tags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultHeight()
    {
        return new Extent( 260 );
    }
}
