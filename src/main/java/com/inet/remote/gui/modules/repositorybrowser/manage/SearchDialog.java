package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchCriteria;
import com.inet.report.repository.RepositorySearchEngine.SearchField;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.TextField;

/**
 * A dialog to search the repository: the name and the fields of the reports; OK passes the search criteria to the
 * validator, which runs the search or returns an error.
 */
public class SearchDialog extends BaseDialog
{

    /** the fields of the form, in the order of {@link #FIELDS} */
    private TextField[]                    inputs;

    private Label[]                        labels;

    private static final SearchField[]     FIELDS = { SearchField.NAME, SearchField.TEXT, SearchField.TITLE, SearchField.AUTHOR,
                    SearchField.SUBJECT, SearchField.KEYWORDS, SearchField.TAGS };

    /**
     * Creates and shows the dialog.
     *
     * @param title the title of the dialog
     * @param message the text above the fields
     * @param msg the messages of the repository browser
     * @param validator gets the {@link SearchCriteria}, returns null or an error message
     * @param browser the state of the repository browser
     */
    public SearchDialog( String title, String message, Msg msg, PermissionValidator validator, RepositoryBrowserState browser )
    {
        super( title, message, null, validator == null ? null : value -> validator.validate( value ) );
        for( int i = 0; i < FIELDS.length; i++ )
        {
            labels[i].setText( msg.getMsg( "search.field." + FIELDS[i].name().toLowerCase() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent( ContentPane content )
    {
        Grid grid = new Grid( 2 );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );
        inputs = new TextField[FIELDS.length];
        labels = new Label[FIELDS.length];
        for( int i = 0; i < FIELDS.length; i++ )
        {
            labels[i] = new Label( FIELDS[i].name() );
            inputs[i] = new TextField();
            inputs[i].setWidth( new Extent( 100, Extent.PERCENT ) );
            grid.add( labels[i] );
            grid.add( inputs[i] );
        }
        content.add( grid );
    }

    /**
     * The criteria of the filled fields: the name and a term for each other field.
     *
     * @return the search criteria
     */
    @Override
    protected Object getValue()
    {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setName( inputs[0].getText().trim() );
        for( int i = 1; i < FIELDS.length; i++ )
        {
            criteria.putTerm( FIELDS[i].name(), inputs[i].getText().trim() );
        }
        return criteria;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultHeight()
    {
        return new Extent( 340 );
    }
}
