/*
 * Builds one FileItemPanel per entry of the owner's filteredFiles, attaches the owner's action and
 * mouse listeners to it and adds it to itemsPanel. It then queues a layout refresh and reselection
 * on the event thread.
 */
package com.inet.report.filechooser.view;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.view.FilePreviewPanel.FileItemPanel;

import javax.swing.SwingUtilities;

class ItemPopulateTask implements Runnable
{

    final FilePreviewPanel owner;

    ItemPopulateTask( FilePreviewPanel owner )
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // filteredFiles must be non-null here, because its size is read without a check.
        for( int i = 0; i < owner.filteredFiles.size(); i++ )
        {
            IFile file = owner.filteredFiles.get( i );
            FileItemPanel itemPanel = owner.new FileItemPanel( file );
            itemPanel.addActionListener( owner.itemActionListener );
            itemPanel.addMouseListener( owner.itemMouseListener );
            owner.itemsPanel.add( itemPanel );
        }

        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                owner.itemsPanel.validate();
                owner.itemsPanel.repaint();
                owner.scrollPane.revalidate();
                owner.contentPanel.repaint();
                // Pending selections are applied only now, after panels for the files have been
                // added and laid out.
                if( owner.selectedFiles != null )
                {
                    for( IFile file : owner.selectedFiles )
                    {
                        owner.selectFile( file );
                    }
                }
                // Cleared so that the pending selection is applied only once.
                owner.selectedFiles = null;
            }
        } );
    }
}
