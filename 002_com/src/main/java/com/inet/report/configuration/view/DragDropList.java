/*
 * Shows the configurations of one scope as a single-column JTable beside a scope label, and
 * supports moving configurations between scopes by drag and drop and renaming them in place. A
 * string of the form "scopeName::configName" is accepted as drop data when it names a different
 * scope. handleDrop then moves that configuration into this scope through
 * ConfigurationManager.rename, choosing a unique name on a clash, flushes it and inserts it at the
 * top. The inner ConfigurationCellEditor renames within the scope, and ConfigurationCellRenderer
 * shows names and marks the current configuration. Both paths report changes as a
 * "ConfigurationChanges" property change.
 */
package com.inet.report.configuration.view;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.configuration.util.ColorConstants;
import com.inet.report.configuration.util.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Represents a table with one a single column of configurations.
 */
public class DragDropList extends JPanel
{
    /**
     * Holds one Configuration per row in its single column; handleDrop inserts rows here, and the
     * same model is handed out by getModel2.
     */
    private DefaultTableModel model;

    private JTable table;

    /**
     * The numeric scope this list shows; it is compared with the source scope of drops and passed
     * to every ConfigurationManager lookup.
     */
    private final int scope;

    /**
     * The normal one-pixel grid-colour border, restored when a drag leaves or a drop arrives.
     */
    private Border defaultBorder;

    private JLabel scopeLabel;

    /**
     * Create a single list with one column representing configurations.
     * 
     * @param scope the scope of the list
     * @param markActiveConfiguration true if the item specified by {@link ConfigurationManager#getCurrent()} will
     *            be marked.
     */
    public DragDropList( int scope, boolean markActiveConfiguration )
    {
        // Read by the cell renderer on every call to decide whether the current configuration is
        // highlighted.
        this.markActiveConfiguration = markActiveConfiguration;
        this.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        JPanel wrapper = new JPanel();
        wrapper.setOpaque( false );
        setLayout( new BorderLayout( 10, 0 ) );
        add( wrapper, BorderLayout.CENTER );

        // The label text depends on the scope and the operating-system user name; the same text
        // also becomes the column header below.
        scopeLabel =
            new JLabel( SwingUtils.getScopeLabel( scope, System.getProperty( "user.name" ) ) );
        scopeLabel.setName( "DragDropList_scopeLabel" );
        scopeLabel.setOpaque( false );
        scopeLabel.setVerticalAlignment( SwingConstants.TOP );
        add( scopeLabel, BorderLayout.WEST );

        this.scope = scope;
        model = new DefaultTableModel( new String[]{ SwingUtils.getScopeLabel( scope,
                                                                               System.getProperty( "user.name" ) ) },
                                       0 )
        {
            @Override
            public boolean isCellEditable( int row, int column )
            {
                // Writeability is asked of ConfigurationManager on every call, so editing follows
                // the scope's state at that moment; when writeable, DefaultTableModel's own rule
                // applies.
                if( ConfigurationManager.isWriteable( DragDropList.this.scope ) )
                {
                    return super.isCellEditable( row, column );
                }
                else
                {
                    return false;
                }
            }
        };
        table = new JTable( model )
        {
            // Loaded once per table and drawn by paint only while the model has no rows.
            private String noConfigMessage = MsgAdmin.getInstance().getMsg( "config.noConfigInCurrentScope" );

            @Override
            public Dimension getPreferredSize()
            {
                Dimension size = super.getPreferredSize();
                // Keeps at least one row height, 20 after setRowHeight below, so an empty table
                // still has room for the placeholder text.
                size.height = Math.max( size.height, table.getRowHeight() );
                return size;
            }

            @Override
            public void paint( Graphics g )
            {
                // The normal table is painted first; the empty-state text is drawn over it only
                // when there are no rows.
                super.paint( g );
                if( getModel().getRowCount() == 0 )
                {
                    Graphics2D g2 = (Graphics2D)g;
                    g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                    g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    g.setColor( getGridColor() );
                    Font font = g.getFont();
                    g.setFont( font.deriveFont( Font.ITALIC ) );
                    FontMetrics metrics = g.getFontMetrics();
                    // The baseline centres the text vertically: with height 20, font height 16 and
                    // ascent 12, y = 10 - 8 + 12 = 14. The x position is a fixed 5-pixel inset.
                    g.drawString( noConfigMessage,
                                  5,
                                  getHeight() / 2 - metrics.getHeight() / 2 + metrics.getAscent() );
                }

            }
        };
        table.setName( "DragDropList_dataTable" );
        table.setRowHeight( 20 );
        table.setAutoscrolls( true );
        // Not opaque, so the background behind the table shows through.
        table.setOpaque( false );
        defaultBorder = new LineBorder( table.getGridColor(), 1 );
        table.setBorder( defaultBorder );
        // Every cell is painted by ConfigurationCellRenderer, whatever its class.
        table.setDefaultRenderer( Object.class, new ConfigurationCellRenderer() );
        table.getColumnModel().getColumn( 0 ).setCellEditor( new ConfigurationCellEditor() );
        wrapper.setLayout( new BorderLayout() );
        wrapper.add( table, BorderLayout.CENTER );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.getTableHeader().setResizingAllowed( false );
        table.getTableHeader().setReorderingAllowed( false );
        // Dragging, dropping and the move cursor are wired only for writeable scopes; a read-only
        // list has no drop target and no built-in drag from the table.
        if( ConfigurationManager.isWriteable( scope ) )
        {
            model.addTableModelListener( new TableModelListener()
            {

                @Override
                public void tableChanged( TableModelEvent e )
                {
                    // The move cursor hints that rows can be dragged; an empty table shows the
                    // default cursor.
                    if( model.getRowCount() == 0 )
                    {
                        table.setCursor( Cursor.getDefaultCursor() );
                    }
                    else
                    {
                        table.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
                    }
                }
            } );
            table.setDragEnabled( true );
            // handleDrop always inserts at row 0, whatever drop location the table indicates.
            table.setDropMode( DropMode.ON_OR_INSERT_ROWS );
            DropTargetListener listener = new DropTargetListener()

            {

                @Override
                public void dropActionChanged( DropTargetDragEvent dtde )
                {
                    // Refreshes the table when the user changes the drop action during a drag.
                    model.fireTableDataChanged();
                }

                @Override
                public void drop( DropTargetDropEvent dtde )
                {
                    // Restores the normal border at the start of every drop, whether it is then
                    // accepted or rejected.
                    table.setBorder( defaultBorder );
                    try
                    {
                        Transferable tr = dtde.getTransferable();
                        String transferData = (String)tr.getTransferData( DataFlavor.stringFlavor );
                        if( !isDropAllowed( transferData ) )
                        {
                            dtde.rejectDrop();
                            return;
                        }
                        // Only an allowed payload is accepted, with the action the user chose,
                        // before handleDrop performs the move.
                        dtde.acceptDrop( dtde.getDropAction() );
                        handleDrop( dtde );
                    }
                    catch( UnsupportedFlavorException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrop();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrop();
                    }
                }

                // Requires exactly two parts separated by "::". The scope name maps to 1 or 2 when
                // it equals ConfigurationManager.getScopeName for that number, and to 4 otherwise.
                // The drop is allowed only when that source scope differs from this list's scope.
                // Example: on a scope 2 list, "<scope 2 name>::Test" is rejected, while an
                // unrecognized scope name counts as 4 and passes. "a::b::c" and "name::" are
                // rejected, because split drops trailing empty strings and leaves one part for the
                // latter.
                private boolean isDropAllowed( String transferData )
                {
                    String[] split = transferData.split( "::" );
                    if( split.length == 2 )
                    {
                        String scopeName = split[0];
                        int srcScope = 4;
                        if( scopeName.equals( ConfigurationManager.getScopeName( 1 ) ) )
                        {
                            srcScope = 1;
                        }
                        else if( scopeName.equals( ConfigurationManager.getScopeName( 2 ) ) )
                        {
                            srcScope = 2;
                        }
                        return srcScope != scope;
                    }
                    return false;
                }

                @Override
                public void dragOver( DropTargetDragEvent dtde )
                {
                    // Checked on every movement over the table, so a disallowed payload is refused
                    // while it is still hovering.
                    try
                    {
                        Transferable tr = dtde.getTransferable();
                        String transferData = (String)tr.getTransferData( DataFlavor.stringFlavor );
                        if( !isDropAllowed( transferData ) )
                            dtde.rejectDrag();
                    }
                    catch( UnsupportedFlavorException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrag();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrag();
                    }
                }

                @Override
                public void dragExit( DropTargetEvent dte )
                {
                    table.setBorder( defaultBorder );
                }

                @Override
                public void dragEnter( DropTargetDragEvent dtde )
                {
                    // The highlight border is set before the check, so it appears even when the
                    // drag is then rejected.
                    table.setBorder( dropBorder );
                    try
                    {
                        Transferable tr = dtde.getTransferable();
                        String transferData = (String)tr.getTransferData( DataFlavor.stringFlavor );
                        if( !isDropAllowed( transferData ) )
                            dtde.rejectDrag();
                    }
                    catch( UnsupportedFlavorException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrag();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        dtde.rejectDrag();
                    }
                }
            };
            this.setDropTarget( new DropTarget( table, listener ) );
        }
    }

    /**
     * A field initializer, so this is already set when the listener created in the constructor
     * uses it in dragEnter.
     */
    private LineBorder dropBorder = new LineBorder( new Color( 44, 91, 247 ), 1 );

    private final boolean markActiveConfiguration;

    /**
     * @return the scopeLabel
     */
    public JLabel getScopeLabel()
    {
        return scopeLabel;
    }

    /**
     * @return the table
     */
    public JTable getTable()
    {
        return table;
    }

    /**
     * @return the model
     */
    public DefaultTableModel getModel2()
    {
        // Reads the table's current model and casts it back to DefaultTableModel.
        return (DefaultTableModel)table.getModel();
    }

    private void fireConfigurationChanged()
    {
        // false to true always differs, so every call delivers an event to "ConfigurationChanges"
        // listeners.
        firePropertyChange( "ConfigurationChanges", false, true );
    }

    /**
     * Clears the list.
     */
    public void clearRows()
    {
        // Rows are removed from the last down so each index stays valid as rows shift; a
        // data-changed event is fired at the end even when the table was already empty.
        if( getModel2().getRowCount() > 0 )
        {
            for( int i = getModel2().getRowCount() - 1; i >= 0; i-- )
            {
                getModel2().removeRow( i );
                getModel2().fireTableRowsDeleted( i, i );
            }
        }
        getModel2().fireTableDataChanged();
    }

    /**
     * Parses the same "scopeName::configName" data as isDropAllowed and renames the configuration
     * from its source scope into this scope. It keeps its name, or gets one from
     * ColorConstants.createUniqueName if that name is taken here. It is then flushed and shown as
     * the first row. The drop completes true only after the move. Malformed data, transfer errors,
     * SecurityException and BackingStoreException complete it false. For scope 4 an information
     * dialog follows the move.
     */
    private void handleDrop( DropTargetDropEvent dtde ) throws SecurityException, HeadlessException
    {
        Transferable tr = dtde.getTransferable();
        try
        {
            String transferData = (String)tr.getTransferData( DataFlavor.stringFlavor );
            String[] split = transferData.split( "::" );
            if( split.length == 2 )
            {
                String scopeName = split[0];
                int srcScope = 4;
                if( scopeName.equals( ConfigurationManager.getScopeName( 1 ) ) )
                {
                    srcScope = 1;
                }
                else if( scopeName.equals( ConfigurationManager.getScopeName( 2 ) ) )
                {
                    srcScope = 2;
                }
                String configurationName = split[1];
                try
                {
                    // The name is free in this scope, so the move keeps it.
                    if( ConfigurationManager.getInstance().get( scope, configurationName ) == null )
                    {
                        ConfigurationManager.getInstance().rename( srcScope,
                                                                   configurationName,
                                                                   scope,
                                                                   configurationName );
                        Configuration newConfig = ConfigurationManager.getInstance().get( scope, configurationName );
                        newConfig.flush();
                        model.insertRow( 0, new Object[]{ newConfig } );
                    }
                    else
                    {
                        // The name is already taken here, so the moved configuration gets the name
                        // createUniqueName returns for this scope.
                        String renamedFrom = ColorConstants.createUniqueName( scope, configurationName );
                        ConfigurationManager.getInstance().rename( srcScope, configurationName, scope, renamedFrom );

                        Configuration newConfig = ConfigurationManager.getInstance().get( scope, renamedFrom );
                        newConfig.flush();
                        model.insertRow( 0, new Object[]{ newConfig } );
                    }
                    if( scope == 4 )
                    {
                        JOptionPane.showMessageDialog( this,
                                                       MsgAdmin.getInstance().getMsg( "config.edit.create.temp.designer" ) );
                    }
                    dtde.dropComplete( true );
                }
                catch( SecurityException e1 )
                {
                    e1.printStackTrace();
                    dtde.dropComplete( false );
                }
                catch( BackingStoreException e1 )
                {
                    e1.printStackTrace();
                    dtde.dropComplete( false );
                }
            }
            else
            {
                dtde.dropComplete( false );
            }
            // Also reached after the caught rename errors and after malformed data, so the table
            // and listeners are refreshed whether or not the move succeeded.
            model.fireTableDataChanged();
            fireConfigurationChanged();
        }
        catch( UnsupportedFlavorException e )
        {
            e.printStackTrace();
            dtde.dropComplete( false );
        }
        catch( IOException e )
        {
            e.printStackTrace();
            dtde.dropComplete( false );
        }
    }

    /**
     * A cell editor to rename configuration files.
     */
    public class ConfigurationCellEditor extends DefaultCellEditor implements FocusListener
    {
        /**
         * An editor for a single String text field to rename configurations.
         */
        public ConfigurationCellEditor()
        {
            // Standard DefaultCellEditor text-field behaviour applies: editing starts on a double
            // click and Enter commits.
            super( new JTextField() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellEditorComponent( JTable table,
                                                      Object value,
                                                      boolean isSelected,
                                                      int row,
                                                      int column )
        {
            // The edited Configuration is kept as a client property of the text field, because
            // getCellEditorValue needs the object and not just the typed text.
            if( value instanceof Configuration )
            {
                ( (JTextField)editorComponent ).setText( ( (Configuration)value ).getName() );
                ( (JTextField)editorComponent ).putClientProperty( "config", value );
            }
            else
            {
                ( (JTextField)editorComponent ).setText( "" );
            }
            // Added at each edit start and removed again in stopCellEditing; leaving the field
            // then commits the edit the same way Enter does.
            editorComponent.addFocusListener( this );
            return editorComponent;
        }

        @Override
        public void focusLost( FocusEvent e )
        {
            stopCellEditing();
        }

        @Override
        public void focusGained( FocusEvent e )
        {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean stopCellEditing()
        {
            editorComponent.removeFocusListener( this );
            return super.stopCellEditing();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getCellEditorValue()
        {
            // Computes the value the table stores after editing. If the original name no longer
            // exists in this scope, the Configuration is returned unchanged, and an unchanged name
            // renames nothing. If the new name is already used in this scope, an error dialog
            // reports the edit as reverted and the configuration under the old name is returned.
            // Otherwise the configuration is renamed within the scope, re-read under the new name
            // and flushed, and listeners are notified afterwards.
            Configuration config = (Configuration)( (JTextField)editorComponent ).getClientProperty( "config" );
            ConfigurationManager manager = ConfigurationManager.getInstance();
            try
            {
                String oldName = config.getName();
                String newName = ( (JTextField)editorComponent ).getText();
                if( ConfigurationManager.getInstance().get( scope, oldName ) == null )
                {
                    return config;
                }
                if( !oldName.equals( newName ) )
                {
                    if( ConfigurationManager.getInstance().get( scope, newName ) != null )
                    {
                        config = manager.get( scope, oldName );
                        JOptionPane.showMessageDialog( null,
                                                       config + " " + MsgAdmin.getInstance().getMsg( "reverted" ),
                                                       MsgAdmin.getInstance().getMsg( "error" ),
                                                       JOptionPane.ERROR_MESSAGE );
                    }
                    else
                    {
                        manager.rename( scope, oldName, scope, newName );
                        config = manager.get( scope, newName );
                        config.flush();
                        // Posted with invokeLater so listeners hear of the rename only after the
                        // current event, by which time the table has stored the returned value.
                        SwingUtilities.invokeLater( new Runnable()
                        {

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void run()
                            {
                                DragDropList.this.firePropertyChange( "ConfigurationChanges", false, true );
                            }
                        } );

                    }
                }
            }
            catch( BackingStoreException e )
            {
                // On a storage failure the dialog reports the edit as reverted, and whatever
                // Configuration config holds at that point is returned.
                JOptionPane.showMessageDialog( null,
                                               config + " " + MsgAdmin.getInstance().getMsg( "reverted" ),
                                               MsgAdmin.getInstance().getMsg( "error" ),
                                               JOptionPane.ERROR_MESSAGE );
            }
            return config;
        }
    }

    /**
     * A cell renderer for configuration files. It will display only the configuration name.
     */
    public class ConfigurationCellRenderer extends JPanel implements TableCellRenderer
    {
        /**
         * Used only to obtain the selection, focus and font styling for a cell, which
         * SwingUtils.copyLabelStyle then copies onto a fresh label.
         */
        private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

        /**
         * A cell renderer for configuration files. It will display only the configuration name.
         */
        public ConfigurationCellRenderer()
        {
            super();
            setOpaque( true );
            setLayout( new BorderLayout() );
            setBorder( BorderFactory.createEmptyBorder() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent( JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column )
        {

            // The same panel instance serves every cell, so the labels from the previous cell must
            // be removed first.
            removeAll();
            JLabel defaultRenderer = (JLabel)this.defaultRenderer.getTableCellRendererComponent( table,
                                                                                                 value,
                                                                                                 isSelected,
                                                                                                 hasFocus,
                                                                                                 row,
                                                                                                 column );
            defaultRenderer.setBorder( BorderFactory.createEmptyBorder( 1, 3, 1, 3 ) );
            // Values that are not configurations fall back to toString, and null to an empty
            // string.
            JLabel label = new JLabel( value == null ? "" : value.toString() );
            SwingUtils.copyLabelStyle( defaultRenderer, label );
            add( label, BorderLayout.CENTER );
            if( value instanceof Configuration )
            {
                Configuration config = (Configuration)value;
                label.setText( config.getName() );
                if( markActiveConfiguration )
                {
                    // Compared with ConfigurationManager's current configuration on every render.
                    // The match is shown bold and gets ACTIVE_CONFIG_BACKGROUND unless it is
                    // selected, so the selection colour wins. A second label with the active
                    // marker text is added on the right.
                    if( ConfigurationManager.getInstance().getCurrent().equals( config ) )
                    {
                        label.setFont( label.getFont().deriveFont( Font.BOLD ) );
                        if( !isSelected )
                        {
                            label.setBackground( ColorConstants.ACTIVE_CONFIG_BACKGROUND );
                        }
                        JLabel rightLabel =
                            new JLabel( MsgAdmin.getInstance().getMsg( "config_select.activeConf" ) );
                        SwingUtils.copyLabelStyle( label, rightLabel );
                        add( rightLabel, BorderLayout.EAST );
                    }
                }
            }

            // The panel is returned rather than the label, so both the name and the optional
            // marker are painted.
            return this;
        }
    }

}
