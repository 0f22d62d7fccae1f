package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;

import javax.swing.SwingUtilities;

/**
 * This creates an item for each file of the {@link PreviewView} and refreshes the view after it.
 */
class ThumbnailPopulator implements Runnable {

    final PreviewView view;

    ThumbnailPopulator( PreviewView view ) {
        this.view = view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // view.files must not be null here. The size is read again on each pass.
        for( int i = 0; i < view.files.size(); i++ ) {
            IFile file = view.files.get( i );
            ThumbnailItem item = view.new ThumbnailItem( file );
            item.addActionListener( view.navigationListener );
            item.addMouseListener( view.mouseHandler );
            view.itemPanel.add( item );
        }
        // The layout refresh and showing of pending files are queued on the Swing event thread.
        // They run only after every item above has been added.
        SwingUtilities.invokeLater( new Runnable() { // now revalidate and repaint the layout and show the pending files
            @Override
            public void run() {
                view.itemPanel.validate();
                view.itemPanel.repaint();
                view.scrollPane.revalidate();
                view.panel.repaint();
                if( view.shownFiles != null ) {
                    for( IFile f : view.shownFiles ) {
                        view.showFile( f );
                    }
                }
                // Cleared even when it was null, so each pending file is shown only once.
                view.shownFiles = null;
            }
        } );
    }

}
