/*
 * Provides a grid whose action button is enabled only while its URL list has a selection. It also
 * provides a static helper that turns user-typed text into a directory URL, tried first as URL
 * syntax and then as an existing local directory.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ListBox;

@SuppressWarnings({"serial", "restriction"})
public class PathUrlPanel extends Grid
{

    private Button actionButton;

    private ListBox urlList;

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        updateButtonState();
    }

    // Does nothing until both the button and the list exist.
    private void updateButtonState()
    {
        // check for SelectionModel ( values empty ) and enable/disable button
        if( actionButton == null || urlList == null )
        {
            return;
        }
        actionButton.setEnabled( !urlList.getSelectionModel().isSelectionEmpty() );
    }

    // Returns null for null or empty text, and for text that is neither valid URL syntax nor an
    // existing directory. For example, " /data/perm" is trimmed and gets a slash, giving
    // "/data/perm/". The URL constructor rejects it because it has no protocol, so if that
    // directory exists the result is its file: URL.
    public static URL parseUrl( String url )
    {
        if( url == null || url.length() == 0 )
        {
            return null;
        }
        String result = url.trim();
        // The trailing slash makes the URL denote a directory, so relative paths resolve inside
        // it.
        if( !result.endsWith( "/" ) )
        {
            result = result + "/";
        }

        URL path = null;
        try
        {
            // normal url syntax check
            path = new URL( result );
        }
        catch( MalformedURLException e )
        {
            // try as file url
            File file = new File( result );
            // The file fallback is used only for existing directories; anything else yields null.
            if( file.isDirectory() )
            {
                try
                {
                    path = file.toURI().toURL();
                }
                catch( MalformedURLException e2 )
                {
                    // invalid path
                }
            }
        }
        return path;
    }
}
