/*
 * Builds the scrollable body of a configuration dialog from the properties of a category or a
 * link. It asks RendererFactory for a Renderer for each property and stacks the rendered
 * components as rows of a single-column table. Consecutive non-group properties share one bordered
 * panel, each group property gets its own row, and GUIUtils.getBackgroundColor picks each row's
 * background from its row index. For a writable "category.other" category it appends a row for
 * adding new OtherOptionsProperty entries; adding one calls refresh, which rebuilds the body and
 * swaps it into the CENTER slot. CategoryViewImpl then adds its header and button bar to the NORTH
 * and SOUTH slots of this panel.
 */
package com.inet.report.configuration.view;

import com.inet.lib.swing.ButtonFactory;
import com.inet.lib.swing.LaF;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigLink;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.ConfigPropertyGroup;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.renderer.Renderer;
import com.inet.report.configuration.renderer.RendererFactory;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.util.Validator;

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
 * This pannel contains the content of the property categories shownd as dialog.
 *
 */
public class CategorieDialogContentPanel extends JPanel {

    /**
     * Extra pixels added to the preferred height while the add-option row is present; see
     * getPreferredSize.
     */
    protected static final int OTHER_OPTIONS_HEIGHT_OFFSET = 80;

    private static final long serialVersionUID = 1L;

    private CategoryView.Presenter presenter;

    /**
     * A copy of the panel's initial background, built from its RGB parts; it is passed to
     * GUIUtils.getBackgroundColor together with the row index to colour each row.
     */
    private Color bgColor = new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue());

    /**
     * Kept so that refresh can look up the current CENTER component and remove it; only the
     * category constructor installs this instance.
     */
    private BorderLayout layout = new BorderLayout();

    /**
     * Null when the panel is built from a ConfigLink, which turns off both the other-options row
     * and refresh.
     */
    private ConfigCategory configCategory;

    /**
     * Set once the other-options row has been added and never reset, so getPreferredSize keeps
     * adding the extra height after later refreshes.
     */
    private boolean otherOptionDialog = false;

    /**
     * Creates a new instance of <code>CategorieDialogContentPanel</code>.
     * 
     * @param configLink the ConfigLink with the content
     * @param presenter the presenter
     */
    public CategorieDialogContentPanel( ConfigLink configLink, CategoryView.Presenter presenter ) {

        // The link variant uses a fresh BorderLayout and leaves configCategory null, so refresh
        // does nothing for it.
        setLayout( new BorderLayout() );
        this.presenter = presenter;

        JComponent configCategorieComp = createCategorieDialogContent( configLink );
        configCategorieComp.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
        add( GUIUtils.createScollPanel( configCategorieComp ), BorderLayout.CENTER );

    }

    /**
     * Creates a new instance of <code>CategorieDialogContentPanel</code>.
     * 
     * @param configCategory the ConfigCategory with the content
     * @param presenter the presenter
     */
    public CategorieDialogContentPanel( ConfigCategory configCategory, CategoryView.Presenter presenter ) {

        // configCategory must be assigned before the content is built, because
        // renderConfigProperties reads it to decide whether to add the other-options row.
        this.configCategory = configCategory;
        this.presenter = presenter;
        setLayout( layout );
        JPanel configCategorieComp = createCategorieDialogContent( configCategory );
        configCategorieComp.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
        add( GUIUtils.createScollPanel( configCategorieComp ), BorderLayout.CENTER );
    }

    private JPanel createCategorieDialogContent( ConfigCategory configCategory ) {

        JPanel dialogBody = new JPanel();
        dialogBody.setName( "CategorieDialogContentPanel_pnlContentProperties" );
        // One filling column and one initial preferred row; renderConfigProperties inserts further
        // rows at the current component count.
        dialogBody.setLayout( new TableLayout( new double[][] { { -1 }, { -2 } } ) );
        renderConfigProperties( configCategory.getProperties(), dialogBody );
        return dialogBody;
    }

    private JComponent createCategorieDialogContent( ConfigLink configLink ) {

        JPanel dialogBody = new JPanel();
        dialogBody.setName( "CategorieDialogContentPanel_pnlContentProperties" );
        dialogBody.setLayout( GUIUtils.getDefaultSingleColumnLayout() );
        renderConfigProperties( configLink.getProperties(), dialogBody );
        return dialogBody;

    }

    /**
     * Walks the properties in order and skips any whose renderer reports them as invisible. A
     * ConfigPropertyGroup closes the current shared panel and gets its own top-level row; any
     * other property goes into the shared panel, which is created on demand as a new row. For
     * example, properties A, B, group G and C give the rows [panel(A,B)], [G], [panel(C)]. The
     * label components of every renderer are collected and aligned together by
     * GUIUtils.formatLabels at the end.
     */
    private void renderConfigProperties( List<ConfigProperty<?>> configProperties, JPanel dialogBody ) {

        List<JComponent> labelElements = new ArrayList<JComponent>();

        // The current shared panel for consecutive non-group properties; null means the next
        // non-group property starts a new one.
        JPanel actPnl = null;

        // The last top-level row added; its background is copied to dialogBody at the end so that
        // the area below the rows matches it.
        JComponent renderedComp = null;

        for( ConfigProperty<?> property : configProperties ) {
            Renderer renderer = RendererFactory.get( property, presenter );

            if( !renderer.isPropertyVisible() ) {
                continue;
            }

            // A group ends the run of plain properties, so the next plain property opens a fresh
            // panel after the group.
            if( property instanceof ConfigPropertyGroup ) {
                if( actPnl != null ) {
                    actPnl = null;
                }
            }
            else {
                if( actPnl == null ) {
                    actPnl = new JPanel();
                    actPnl.setName( "CategorieDialogContentPanel_pnlContentProperties" );
                    actPnl.setLayout( GUIUtils.getDefaultSingleColumnLayout() );
                    // The background is chosen by the index of the row this panel is about to
                    // occupy.
                    actPnl.setBackground( GUIUtils.getBackgroundColor( dialogBody.getComponentCount(), bgColor ) );

                    // Only the first row lacks the LaF line border, so separators appear between
                    // rows but not above the first one.
                    if( dialogBody.getComponentCount() > 0 ) {
                        actPnl.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
                    }
                    else {
                        actPnl.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    }

                    ( (TableLayout)dialogBody.getLayout() ).insertRow( dialogBody.getComponentCount(),
                            TableLayout.PREFERRED );
                    // The inserted row and the constraint both use the component count from before
                    // adding, so the panel fills the row just inserted; with two rows already
                    // present it goes into row 2.
                    dialogBody.add( actPnl, "0," + ( dialogBody.getComponentCount() ) );
                    renderedComp = actPnl;
                }

            }

            if( renderer != null ) {
                // With no shared panel open, this is a group property, rendered as its own
                // top-level row under the same colour and border rules.
                if( actPnl == null ) {
                    renderedComp = renderer.renderComponent();
                    renderedComp.setBackground( GUIUtils.getBackgroundColor( dialogBody.getComponentCount(), bgColor ) );

                    if( dialogBody.getComponentCount() > 0 ) {
                        renderedComp.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                                BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
                    }
                    else {
                        renderedComp.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    }

                    ( (TableLayout)dialogBody.getLayout() ).insertRow( dialogBody.getComponentCount(),
                            TableLayout.PREFERRED );
                    dialogBody.add( renderedComp, "0," + ( dialogBody.getComponentCount() ) );

                    renderedComp.setOpaque( true );
                }
                else {
                    JComponent propertyComp = renderer.renderComponent();
                    // A renderer may return no component; nothing is then added to the shared
                    // panel, but its label elements are still collected below.
                    if( propertyComp != null ) {
                        ( (TableLayout)actPnl.getLayout() ).insertRow( actPnl.getComponentCount(), TableLayout.PREFERRED );
                        actPnl.add( propertyComp, "0," + ( actPnl.getComponentCount() ) );
                    }
                }
                labelElements.addAll( renderer.getLabelElements() );
            }

        }

        // The add row appears only when the panel was built from a category, that category is
        // writable, and its key equals "category.other".
        if( configCategory != null && !configCategory.isReadonly() && configCategory.getKey().equals( "category.other" ) ) {
            otherOptionDialog = true;

            JPanel otherOptionsPanel = new JPanel();
            otherOptionsPanel.setName( "CategorieDialogContentPanel_pnlContentProperties" );
            otherOptionsPanel.setLayout( GUIUtils.getDefaultThreeColumnLayout() );
            otherOptionsPanel.setBackground( GUIUtils.getBackgroundColor( dialogBody.getComponentCount(), bgColor ) );
            otherOptionsPanel.setBorder( BorderFactory.createCompoundBorder( LaF.getBorder( 1 ),
                    BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) ) );
            JLabel label = new JLabel( MsgAdmin.getInstance().getMsg( "config.otheroption.add.label" ) );
            FormattedTextBox textField = new FormattedTextBox();
            AbstractAction action = new AbstractAction( "", ConfigIcons.getIcon( "button_add_16.png" ) ) {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    // The trimmed text becomes both the new key and the label; an empty name puts
                    // an error on the field instead of adding anything.
                    String text = textField.getText().trim();

                    if( text.isEmpty() ) {
                        textField.addError( MsgAdmin.getInstance().getMsg( "config.otheroption.add.emptyname" ) );
                        return;
                    }

                    // getValidity reflects the Validator set below, so only a name that passed it
                    // is added; refresh then rebuilds the panel so the new property shows as a
                    // row.
                    if( textField.getValidity() ) {
                        OtherOptionsProperty otherOptionsProperty = new OtherOptionsProperty( new ConfigKey( text ) );
                        otherOptionsProperty.setLabel( text );
                        configCategory.addProperty( otherOptionsProperty );
                        refresh();
                    }
                }
            };

            textField.setValidator( new Validator() {

                @Override
                public String isValid( String text ) {
                    // A name is refused when it resolves to an existing ConfigKey, is already a
                    // property of this category, or is longer than 80 characters; returning null
                    // means the name is valid.
                    if( ConfigKey.valueOf( text ) != null || configCategory.getProperty( text ) != null ) {
                        return MsgAdmin.getInstance().getMsg( "config.otheroption.add.already_exists" );
                    }
                    else {
                        if( text.length() > 80 ) {
                            return MsgAdmin.getInstance().getMsg( "config.otheroption.add.toolong" );
                        }
                        else {
                            return null;
                        }
                    }
                }
            } );

            otherOptionsPanel.add( label, "0,0" );
            otherOptionsPanel.add( textField, "1,0" );

            JButton btnAdd = ButtonFactory.createPlainButton( action );
            btnAdd.setToolTipText( MsgAdmin.getInstance().getMsg( "config.otheroption.add.label" ) );
            // Pressing Enter in the field runs the same add action as the button.
            textField.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    action.actionPerformed( e );
                }
            } );
            // The add button starts disabled; the document listener below enables it whenever the
            // field holds any text, including only spaces, which the action then reports as an
            // empty name.
            btnAdd.setEnabled( false );
            textField.addDocumentListener( new DocumentListener() {

                @Override
                public void removeUpdate( DocumentEvent e ) {
                    if( textField.getText() != null ) {
                        btnAdd.setEnabled( !textField.getText().isEmpty() );
                    }
                }

                @Override
                public void insertUpdate( DocumentEvent e ) {
                    if( textField.getText() != null ) {
                        btnAdd.setEnabled( !textField.getText().isEmpty() );
                    }
                }

                @Override
                public void changedUpdate( DocumentEvent e ) {
                    if( textField.getText() != null ) {
                        btnAdd.setEnabled( !textField.getText().isEmpty() );
                    }
                }
            } );

            otherOptionsPanel.add( btnAdd, "2,0" );

            // The add label joins the other labels so that formatLabels aligns it with them.
            labelElements.add( label );

            ( (TableLayout)dialogBody.getLayout() ).insertRow( dialogBody.getComponentCount(), TableLayout.PREFERRED );
            dialogBody.add( otherOptionsPanel, "0," + ( dialogBody.getComponentCount() ) );
            renderedComp = otherOptionsPanel;
        }
        // renderedComp is null when nothing visible was rendered, and dialogBody then keeps its
        // default background.
        if( renderedComp != null ) {
            dialogBody.setBackground( renderedComp.getBackground() );
            dialogBody.setOpaque( true );
        }
        GUIUtils.formatLabels( labelElements );

    }

    /**
     * refresh Content of this panel
     */
    public void refresh() {
        if( configCategory != null ) {
            // Removes the current scroll pane from CENTER and replaces it with one built from the
            // category's current properties; revalidate and repaint make the new content appear.
            remove( layout.getLayoutComponent( BorderLayout.CENTER ) );
            JComponent configCategorieComp = createCategorieDialogContent( configCategory );
            configCategorieComp.setName( "CategorieDialogContentPanel_compCategorieDialogContent" );
            add( GUIUtils.createScollPanel( configCategorieComp ), BorderLayout.CENTER );
            revalidate();
            repaint();

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        // Adds OTHER_OPTIONS_HEIGHT_OFFSET to the height and keeps the width, so a preferred
        // height of 400 becomes 480.
        if( otherOptionDialog ) {
            Dimension superDimension = super.getPreferredSize();
            return new Dimension( superDimension.width, superDimension.height + OTHER_OPTIONS_HEIGHT_OFFSET );
        }
        else {
            return super.getPreferredSize();
        }
    }

    /**
     * @return the configCategory
     */
    public ConfigCategory getConfigCategory() {
        return configCategory;
    }


}
