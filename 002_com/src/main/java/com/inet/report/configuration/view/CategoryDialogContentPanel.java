/*
 * Builds the scrollable content of the configuration dialog for either a category or a link. A
 * single-column TableLayout panel gets one row per property run, each row shaded by its index and,
 * after the first, separated by a border. Property components come from PropertyRendererFactory,
 * and all their labels are equalized in width at the end. For a category with key "category.other"
 * that is not read-only, an extra row lets the user type a key and add a new OtherOptionsProperty.
 * Adding rebuilds the whole content through refresh, which swaps the CENTER component of the
 * border layout.
 */
package com.inet.report.configuration.view;

import com.inet.lib.swing.ButtonFactory;
import com.inet.lib.swing.LaF;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.ConfigPropertyGroup;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.renderer.PropertyRenderer;
import com.inet.report.configuration.renderer.PropertyRendererFactory;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.util.StringResolver;
import com.inet.report.configuration.util.SwingUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The panel in the dialog that displays the content of the selected category.
 */
public class CategoryDialogContentPanel extends JPanel
{
    /**
     * Set only by the category constructor and stays null for link panels, so for them refresh
     * does nothing and no add-option row is built.
     */
    private ConfigCategory category;

    /**
     * Passed to PropertyRendererFactory for every property renderer created here.
     */
    private ConfigDialog.DialogContext dialogContext;

    /**
     * A plain Color with the RGB of the panel's initial look-and-feel background, read once at
     * field initialization; it is the base colour handed to SwingUtils.alternateShade for every
     * row.
     */
    private Color contentBackground =
        new Color( getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue() );

    /**
     * Set once the add-option row has been built and never reset; from then on getPreferredSize
     * adds 80 pixels of height.
     */
    private boolean otherOptionsShown = false;

    /**
     * Creates a new instance.
     * 
     * @param category the destination
     * @param dialogContext the context
     */
    public CategoryDialogContentPanel( ConfigCategory category, ConfigDialog.DialogContext dialogContext )
    {
        this.category = category;
        this.dialogContext = dialogContext;

        // Uses the borderLayout field, which is already initialized before the constructor body
        // runs, because refresh later asks that same layout object for the CENTER component to
        // remove.
        setLayout( borderLayout );

        JPanel categoryComponent = createCategoryPanel( category );
        categoryComponent.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
        add( SwingUtils.wrapInScrollPane( categoryComponent ), BorderLayout.CENTER );
    }

    /**
     * Creates a new instance.
     * 
     * @param li the destination
     * @param dialogContext the context
     */
    public CategoryDialogContentPanel( ConfigLink li, ConfigDialog.DialogContext dialogContext )
    {
        // A fresh BorderLayout is enough here: category stays null, so refresh never asks this
        // layout for its CENTER component.
        this.setLayout( new BorderLayout() );

        this.dialogContext = dialogContext;

        JComponent content = createLinkPanel( li );
        content.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
        add( SwingUtils.wrapInScrollPane( content ), BorderLayout.CENTER );
    }


    private JPanel createCategoryPanel( ConfigCategory category )
    {
        JPanel contentProperties = new JPanel();
        contentProperties.setName( "CategorieDialogContentPanel_pnlContentProperties" );
        // One FILL column and one initial PREFERRED row; addProperties inserts another row before
        // adding each component and addresses it as "0,<index>".
        contentProperties.setLayout( new TableLayout( new double[][]{ { TableLayout.FILL }, { TableLayout.PREFERRED } } ) );
        addProperties( category.getProperties(), contentProperties );

        return contentProperties;
    }

    private JComponent createLinkPanel( ConfigLink li )
    {
        JPanel contentProperties = new JPanel();
        contentProperties.setName( "CategorieDialogContentPanel_pnlContentProperties" );
        // addProperties casts this layout to TableLayout, so SwingUtils.createSingleColumnLayout
        // must return one.
        contentProperties.setLayout( SwingUtils.createSingleColumnLayout() );
        addProperties( li.getProperties(), contentProperties );

        return contentProperties;
    }

    /**
     * Walks the properties in order and appends rows to contentProperties. A ConfigPropertyGroup
     * becomes its own row, while each run of consecutive non-group properties shares one sub-panel
     * row whose renderer components are stacked inside it. Example: properties [A, B, G, C], with
     * G a group, yield three rows: a sub-panel holding A and B, then G, then a new sub-panel
     * holding C.
     */
    private void addProperties( List<ConfigProperty<?>> configProperties, JPanel contentProperties )
    {
        List<JLabel> labels = new ArrayList<>();
        JPanel currentGroup = null; // consecutive properties outside of a group are collected in a sub-panel
        // Tracks the last row component added, so the outer panel can take over its background at
        // the end.
        JComponent inset = null;
        for( ConfigProperty<?> configProperty : configProperties )
        {
            boolean group = configProperty instanceof ConfigPropertyGroup;
            if( group )
            {
                // start a new group
                if( currentGroup != null )
                {
                    // A group closes the current run, so the next non-group property opens a fresh
                    // sub-panel instead of joining the one above the group.
                    currentGroup = null;
                }
            }
            else
            {
                // just another property
                if( currentGroup == null )
                {
                    // The run's sub-panel is created and added before its first renderer is
                    // requested, so it takes a row even if that renderer turns out null.
                    currentGroup = new JPanel();
                    inset = currentGroup;
                    currentGroup.setName( "CategorieDialogContentPanel_pnlContentProperties" );
                    currentGroup.setLayout( SwingUtils.createSingleColumnLayout() );
                    // The current component count is the index of the row this panel is about to
                    // take, and that index is what alternateShade receives.
                    currentGroup.setBackground( SwingUtils.alternateShade( contentProperties.getComponentCount(),
                                                                           contentBackground ) );
                    // Only rows after the first get the look-and-feel border as a separator; the
                    // first row gets just the 10-pixel padding.
                    if( contentProperties.getComponentCount() > 0 )
                    {
                        currentGroup.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                                                                    BorderFactory.createEmptyBorder( 10,
                                                                                                                     10,
                                                                                                                     10,
                                                                                                                     10 ) ) );
                    }
                    else
                    {
                        currentGroup.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    }
                    ( (TableLayout)contentProperties.getLayout() ).insertRow( contentProperties.getComponentCount(),
                                                                              TableLayout.PREFERRED );
                    // The row is inserted first and the component then added at that same index;
                    // with two rows already filled it goes to "0,2".
                    contentProperties.add( currentGroup, "0," + contentProperties.getComponentCount() );
                }
            }

            PropertyRenderer r = PropertyRendererFactory.createRenderer( configProperty, dialogContext );
            if( r != null )
            {
                if( currentGroup == null )
                {
                    // Reached only for ConfigPropertyGroup entries, because a non-group property
                    // always has a run sub-panel by this point.
                    inset = r.getRendererComponent(); // the return value of getRendererComponent() is stored to get the background
                                    // color (the master component could be a JScrollPane..)
                    inset.setBackground( SwingUtils.alternateShade( contentProperties.getComponentCount(),
                                                                    contentBackground ) );
                    if( contentProperties.getComponentCount() > 0 )
                    {
                        inset.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                                                             BorderFactory.createEmptyBorder( 10,
                                                                                                              10,
                                                                                                              10,
                                                                                                              10 ) ) );
                    }
                    else
                    {
                        inset.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    }
                    ( (TableLayout)contentProperties.getLayout() ).insertRow( contentProperties.getComponentCount(),
                                                                              TableLayout.PREFERRED );
                    contentProperties.add( inset, "0," + contentProperties.getComponentCount() );
                    // Made opaque so the shade set above is actually painted.
                    inset.setOpaque( true );
                }
                else
                {
                    // Inside a run, each renderer component gets its own row in the sub-panel's
                    // layout; a null component is skipped, but the renderer's labels are still
                    // collected.
                    JComponent c = r.getRendererComponent();
                    if( c != null )
                    {
                        ( (TableLayout)currentGroup.getLayout() ).insertRow( currentGroup.getComponentCount(),
                                                                             TableLayout.PREFERRED );
                        currentGroup.add( c, "0," + currentGroup.getComponentCount() );
                    }
                }
                // Collected across all rows so that equalizeLabelWidths aligns labels over the
                // whole page, not just within one sub-panel.
                labels.addAll( r.getLabels() );
            }
        }

        // We have a additional row where the user can add a new other option
        if( category != null && !category.isReadonly() && category.getKey().equals( "category.other" ) )
        {
            // The check uses the category field, so link panels never get this row.
            otherOptionsShown = true;
            JPanel otherOptionPanel = new JPanel();
            otherOptionPanel.setName( "CategorieDialogContentPanel_pnlContentProperties" );
            otherOptionPanel.setLayout( SwingUtils.createLabelValueButtonLayout() );
            otherOptionPanel.setBackground( SwingUtils.alternateShade( contentProperties.getComponentCount(),
                                                                       contentBackground ) );
            otherOptionPanel.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                                                            BorderFactory.createEmptyBorder( 10,
                                                                                                             10,
                                                                                                             10,
                                                                                                             10 ) ) );

            JLabel l = new JLabel( MsgAdmin.getInstance().getMsg( "config.otheroption.add.label" ) );
            ValidatedTextField keyTextField = new ValidatedTextField();
            AbstractAction addAction = new AbstractAction( "", ConfigIcons.getIcon( "button_add_16.png" ) )
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Trimmed before use, so a whitespace-only entry, which still enables the
                    // button, ends in the empty-name error instead of a blank key.
                    String key = keyTextField.getText().trim();
                    if( key.isEmpty() )
                    {
                        keyTextField.showError( MsgAdmin.getInstance().getMsg( "config.otheroption.add.emptyname" ) );
                        return;
                    }
                    // A property is added only when the field reports valid input; the new
                    // property is appended to the category and refresh rebuilds the whole panel,
                    // discarding this field and its text.
                    if( keyTextField.isInputValid() )
                    {
                        OtherOptionsProperty newProperty = new OtherOptionsProperty( new ConfigKey( key ) );
                        newProperty.setLabel( key );
                        category.addProperty( newProperty );
                        refresh();
                    }
                }
            };
            keyTextField.setValidator( new StringResolver()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public String resolve( String key )
                {
                    // Returns an error text when the key names an existing ConfigKey or a property
                    // already in this category, or when it is longer than 80 characters (80
                    // passes, 81 fails); null means the key is accepted.
                    if( ConfigKey.valueOf( key ) != null || category.getProperty( key ) != null )
                        return MsgAdmin.getInstance().getMsg( "config.otheroption.add.already_exists" );
                    if( key.length() > 80 )
                        return MsgAdmin.getInstance().getMsg( "config.otheroption.add.toolong" );
                    return null;
                }
            } );
            otherOptionPanel.add( l, "0,0" );
            otherOptionPanel.add( keyTextField, "1,0" );
            final JButton button = ButtonFactory.createPlainButton( addAction );
            button.setToolTipText( MsgAdmin.getInstance().getMsg( "config.otheroption.add.label" ) );
            // Pressing Enter in the text field runs the same add action, whatever the button's
            // enabled state.
            keyTextField.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    addAction.actionPerformed( e );
                }
            } );
            // Starts disabled because the field is empty; the document listener below enables the
            // button whenever the field text is non-empty, untrimmed.
            button.setEnabled( false );
            keyTextField.addDocumentListener( new DocumentListener()
            {

                @Override
                public void removeUpdate( DocumentEvent e )
                {
                    if( keyTextField.getText() != null )
                    {
                        button.setEnabled( !keyTextField.getText().isEmpty() );
                    }
                }

                @Override
                public void insertUpdate( DocumentEvent e )
                {
                    if( keyTextField.getText() != null )
                    {
                        button.setEnabled( !keyTextField.getText().isEmpty() );
                    }

                }

                @Override
                public void changedUpdate( DocumentEvent e )
                {
                    if( keyTextField.getText() != null )
                    {
                        button.setEnabled( !keyTextField.getText().isEmpty() );
                    }
                }
            } );
            otherOptionPanel.add( button, "2,0" );
            labels.add( l );

            ( (TableLayout)contentProperties.getLayout() ).insertRow( contentProperties.getComponentCount(),
                                                                      TableLayout.PREFERRED );
            contentProperties.add( otherOptionPanel, "0," + contentProperties.getComponentCount() );
            // As the last row, this panel supplies the background the outer panel adopts below.
            inset = otherOptionPanel;
        }

        if( inset != null )
        {
            // ensure that the background color covers the entire area
            contentProperties.setBackground( inset.getBackground() );
            contentProperties.setOpaque( true );
        }
        // Runs after every row exists, so the add-option label is aligned too.
        SwingUtils.equalizeLabelWidths( labels );
    }

    private BorderLayout borderLayout = new BorderLayout();

    /**
     * Updates the panel if something has changed.
     */
    public void refresh()
    {
        // Only category panels rebuild; for link panels the call has no effect.
        if( category != null )
        {
            // Removes the scroll pane added by the constructor or by a previous refresh, found
            // through the borderLayout field.
            remove( borderLayout.getLayoutComponent( BorderLayout.CENTER ) );

            JComponent categoryComponent = createCategoryPanel( category );
            categoryComponent.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
            add( SwingUtils.wrapInScrollPane( categoryComponent ), BorderLayout.CENTER );

            // revalidate and repaint are needed because the component tree changed after the panel
            // may already be on screen.
            revalidate();
            repaint();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize()
    {
        // Example: a super size of 500x300 becomes 500x380 while the add row is present.
        if( otherOptionsShown )
        {
            Dimension originalSize = super.getPreferredSize();
            return new Dimension( originalSize.width, originalSize.height + 80 );
        }

        return super.getPreferredSize();
    }

    /**
     * @return the category
     */
    public ConfigCategory getCategory()
    {
        return category;
    }
}
