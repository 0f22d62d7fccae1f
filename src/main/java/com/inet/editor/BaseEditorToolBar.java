package com.inet.editor;

import com.inet.html.InetHtmlEditorKit;
import com.inet.html.css.CSS;
import com.inet.html.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;

/**
 * Create the default toolbar for the {@link BaseEditor}.
 *
 */
public class BaseEditorToolBar implements ContainerListener {
    /**
     * The names of the default components. These names are assigned to the control objects so they can be identified
     * later.
     *
     */
    public enum DEFAULT_COMPONENTS {
                                    /** This is the auto spell check toggle button of the toolbar. */
                                    btnAutoSpellCheck,

                                    /** This is the spell check button of the toolbar. */
                                    btnCheckSpelling,

                                    /** This is the font family combobox of the toolbar. */
                                    cmbFontFamily,

                                    /** This is the font size combobox of the toolbar. */
                                    cmbFontSize,

                                    /** This is the font color button of the toolbar. */
                                    ddbFontColor,

                                    /** This is the bold button of the toolbar. */
                                    btnBold,

                                    /** This is the italic button of the toolbar. */
                                    btnItalic,

                                    /** This is the underline button of the toolbar. */
                                    btnUnderline,

                                    /** This is the left align button of the toolbar. */
                                    btnAlignLeft,

                                    /** This is the center align button of the toolbar. */
                                    btnAlignCenter,

                                    /** This is the right align button of the toolbar. */
                                    btnAlignRight,

                                    /** This is the justify button of the toolbar. */
                                    btnAlignJustify,

                                    /** This is the list with unordered items of the toolbar. */
                                    btnUnorderedList,

                                    /** This is the list with ordered items of the toolbar. */
                                    btnOrderedList,

                                    /** This is the increase indent button of the toolbar. */
                                    btnIndentIncrease,

                                    /** This is the decrease indent button of the toolbar. */
                                    btnIndentDecrease,

                                    /** This is the button to insert an horizontal rule of the toolbar. */
                                    btnHorizontalRule,

                                    /** This is the button to open the Image insert dialog of the toolbar. */
                                    btnAddImage,

                                    /** This is the button to open the hyperlink dialog of the toolbar. */
                                    btnHyperlink,

                                    /** This is the button to undo the last action of the toolbar. */
                                    btnUndo,

                                    /** This is the button to redo the last action of the toolbar. */
                                    btnRedo,

                                    /** This is the button to open the search bar. */
                                    btnFind,

                                    /** This is the button to change the behavior to raw html text. */
                                    btnChangeFormat };

    /**
     * A map of componnet groups
     */
    private HashMap<Integer, ComponentGroup<Component>> comMap = new HashMap<>();

    /**
     * This is read once when the class loads, so fonts installed later are not listed.
     */
    private static final String[] FONTS = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                             .getAvailableFontFamilyNames();

    /**
     * These are only suggestions. The box is editable and accepts any run of digits.
     */
    private static final String[] FONT_SIZES = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26",
                                                 "28", "36", "48", "72" };

    /** The main toolbar component */
    private JToolBar toolbar;

    /** The external toolbar component */
    private JComboBox fontNameComboBox;

    /** The external toolbar component */
    private JComboBox fontSizeComboBox;

    /** The external toolbar component */
    private JButton fontColor;

    /** The external toolbar component */
    private JPopupMenu colorMenu;

    /** The external toolbar component */
    private ColorList colorList;

    /** The external toolbar component */
    private JToggleButton bold;

    /** The external toolbar component */
    private JToggleButton italic;

    /** The external toolbar component */
    private JToggleButton underline;

    /** The external toolbar component */
    private JToggleButton left;

    /** The external toolbar component */
    private JToggleButton center;

    /** The external toolbar component */
    private JToggleButton right;

    /** The external toolbar component */
    private JToggleButton justify;

    /** The external toolbar component */
    private JButton bulletList;

    /** The external toolbar component */
    private JButton numberList;

    /** The external toolbar component */
    private JButton blockLeft;

    /** The external toolbar component */
    private JButton blockRight;

    /** The external toolbar component */
    private JButton hr;

    /** The external toolbar component */
    private JButton hyperlink;

    /** The external toolbar component */
    private JButton undoButton;

    /** The external toolbar component */
    private JButton redoButton;

    /** The external toolbar component */
    private JButton htmlFormat;

    /**
     * The external toolbar component
     */
    private JButton addimage;

    /**
     * The external toolbar component
     */
    private JButton spellchecker;

    /**
     * The external toolbar component
     */
    private JToggleButton autoSpell;

    /** The external toolbar component */
    private JButton search;

    /** The external toolbar component position */
    private int buttonoffset;

    /** The editor this toolbar works with */
    private final BaseEditor editor;

    private final boolean isEditable;

    private final boolean isHtml;

    /**
     * This is true only while updateToolbar rebuilds the toolbar.
     */
    private boolean toolBarUpdateMode;

    private Dimension sepDimension;

    private boolean editComponentsCreated;

    private boolean htmlButtonsCreated;

    /**
     * Group ids also set the display order. The gaps leave room for groups placed in between.
     */
    private static final Integer GROUP_DEFAULT = 1;

    private static final Integer GROUP_EDIT = 100;

    private static final Integer GROUP_HTMLFORMAT = 200;

    private static final Integer GROUP_UNDOREDO = 300;

    /**
     * Create an instance of the toolbar.
     *
     * @param editor the the editor to work with
     * @param createGroups if the toolbar component should be created
     * @param isEditable true if the content is editable
     * @param isHtml if the main editor content is html
     */
    public BaseEditorToolBar( final BaseEditor editor, final boolean createGroups, final boolean isEditable,
                              final boolean isHtml ) {
        this.editor = editor;
        this.isEditable = isEditable;
        this.isHtml = isHtml;
        // Without createGroups, no toolbar is built, and the methods that need it do nothing or
        // return null.
        if( createGroups ) {
            createToolbar();
        }
        // addButtons reads isEditable and isHtml, so those fields must be assigned before this
        // call.
        addButtons();
    }

    private void createToolbar() {
        // This creates the toolbar at most once. The container listener routes components added
        // from outside into GROUP_DEFAULT.
        if( toolbar == null ) {
            toolbar = new JToolBar();
            toolbar.setRollover( true );
            toolbar.addContainerListener( this );
        }
    }

    /**
     * Add a component to a component group. The group is created if it does not exist yet. If the component is a
     * button, the listener is added as action listener unless it is already registered.
     *
     * @param component the new component
     * @param groupId the group, or null to add the component to no group
     * @param listener the listener for buttons
     */
    public void addComponent( Component component, Integer groupId, final ActionListener listener ) {
        if( component == null ) {
            return;
        }
        // Buttons are made non-focusable, so clicking one does not take focus from the editor.
        // Other components, such as the editable combo boxes, stay focusable because they need
        // keyboard input.
        if( component instanceof AbstractButton ) {
            AbstractButton button = (AbstractButton)component;
            boolean isSet = false;
            // The listener is looked up by identity. addAction and repeated calls can pass the
            // same button again without registering the editor twice.
            for( ActionListener l : button.getActionListeners() ) {
                if( l == listener ) {
                    isSet = true;
                    break;
                }
            }
            if( !isSet ) {
                button.addActionListener( listener );
            }
            component.setFocusable( false );
        } else {
            component.setFocusable( true );
        }

        // With a null group, only the listener and focus handling apply. This is how the
        // GROUP_DEFAULT members are prepared in addButtons without adding them to the group a
        // second time.
        if( groupId != null ) {
            ComponentGroup<Component> list = comMap.get( groupId );
            if( list == null ) {
                list = new ComponentGroup<Component>( false, false );
                comMap.put( groupId, list );
            }
            list.add( component );
        }
    }

    /**
     * Create a group to add components for a toolbar section.
     *
     * @param groupId the id of the group
     * @param requiresLeftSeperator if a left separator should added when not the first componnet in the toolbar
     * @param requiresRightSeperator if a right separator should added when not the last componnet in the toolbar
     * @param enabled true if only if this component group is enabled
     */
    public void createComponentGroup( Integer groupId, boolean requiresLeftSeperator, boolean requiresRightSeperator,
                                      boolean enabled ) {
        // For an existing group, only its separator and enabled flags change. Its components are
        // kept.
        ComponentGroup<Component> list = comMap.get( groupId );
        if( list != null ) {
            list.setRequiresLeftSep( requiresLeftSeperator );
            list.setRequiresRightSep( requiresRightSeperator );
            list.setEnabled( enabled );
        } else {
            list = new ComponentGroup<Component>( requiresLeftSeperator, requiresRightSeperator );
            list.setEnabled( enabled );
            comMap.put( groupId, list );
        }
    }

    private void createHtmlButtons() {
        if( htmlButtonsCreated ) {
            return;
        }
        htmlButtonsCreated = true;
        fontNameComboBox = new FocusLostComboBox( FONTS );
        fontSizeComboBox = new FocusLostComboBox( FONT_SIZES );

        fontColor = new ColorButton();
        fontColor.setName( "font_color" );
        fontColor.setToolTipText( HtmlEditorUtils.getTranslation( "font_color" ) );

        colorMenu = new ScrollPopup();
        colorList = new ColorList();

        bold = createToogleButton( "font_bold", DEFAULT_COMPONENTS.btnBold );
        italic = createToogleButton( "font_italic", DEFAULT_COMPONENTS.btnItalic );
        underline = createToogleButton( "font_underlined",
                                        DEFAULT_COMPONENTS.btnUnderline );
        left = createToogleButton( "font_align_left", DEFAULT_COMPONENTS.btnAlignLeft );
        center = createToogleButton( "font_align_center", DEFAULT_COMPONENTS.btnAlignCenter );
        right = createToogleButton( "font_align_right", DEFAULT_COMPONENTS.btnAlignRight );
        justify = createToogleButton( "font_align_justify", DEFAULT_COMPONENTS.btnAlignJustify );
        bulletList = createButton( "bulled_list", DEFAULT_COMPONENTS.btnUnorderedList );
        numberList = createButton( "numbered_list", DEFAULT_COMPONENTS.btnOrderedList );
        blockLeft = createButton( "block_left", DEFAULT_COMPONENTS.btnIndentDecrease );
        blockRight = createButton( "block_right", DEFAULT_COMPONENTS.btnIndentIncrease );
        hr = createButton( "hr", DEFAULT_COMPONENTS.btnHorizontalRule );

        hyperlink = createButton( "hyperlink", DEFAULT_COMPONENTS.btnHyperlink );
        addimage = createButton( "addimage", DEFAULT_COMPONENTS.btnAddImage );

        fontNameComboBox.addActionListener( editor );
        Dimension d;
        d = fontNameComboBox.getPreferredSize();
        // Long font family names would widen the combo box. Its width is capped at 130 pixels, and
        // preferred and maximum size are both set so the toolbar cannot stretch it again.
        if( d.width > 130 ) {
            d.width = 130;
        }
        ( (JTextField)fontNameComboBox.getEditor().getEditorComponent() ).addKeyListener( new AutoCompletionKeyListener( fontNameComboBox ) );
        fontNameComboBox.setPreferredSize( d );
        fontNameComboBox.setMaximumSize( d );
        fontNameComboBox.setEditable( true );
        fontNameComboBox.setToolTipText( HtmlEditorUtils.getTranslation( "font_name" ) );
        fontNameComboBox.setName( DEFAULT_COMPONENTS.cmbFontFamily.name() );
        addComponent( fontNameComboBox, GROUP_HTMLFORMAT, editor );

        fontSizeComboBox.addActionListener( editor );
        d = fontSizeComboBox.getPreferredSize();
        // The size box gets 10 extra pixels over its preferred width and is fixed there through
        // its maximum size.
        d.width += 10;
        fontSizeComboBox.setPreferredSize( d );
        fontSizeComboBox.setMaximumSize( d );
        fontSizeComboBox.setEditable( true );
        fontSizeComboBox.setToolTipText( HtmlEditorUtils.getTranslation( "font_size" ) );
        fontSizeComboBox.setName( DEFAULT_COMPONENTS.cmbFontSize.name() );
        addComponent( fontSizeComboBox, GROUP_HTMLFORMAT, editor );

        Component ret = fontSizeComboBox.getEditor().getEditorComponent();
        // Typed font sizes are limited to digits, but only when the editor component is a
        // JTextField.
        if( ret instanceof JTextField ) {
            ( (AbstractDocument)( (JTextField)ret ).getDocument() ).setDocumentFilter( new MyFilter() );
        }

        colorList.addActionListener( editor );

        fontColor.setName( DEFAULT_COMPONENTS.ddbFontColor.name() );
        fontColor.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent arg0 ) {
                if( editor.isEnabled() ) {
                    // The button's rightmost 14 pixels act as the drop-down arrow. For example,
                    // with a width of 40, a press at x below 26 applies the current color to the
                    // selection, and anything further right opens the color list.
                    if( arg0.getX() < fontColor.getWidth() - 14 ) {
                        SimpleAttributeSet attr = new SimpleAttributeSet();
                        CSS.setTextColor( attr, ( (ColorButton)fontColor ).getColor() );
                        editor.getEditor().setCharacterAttributes( attr, false );
                    } else {
                        if( fontColor.isShowing() ) {
                            colorMenu.removeAll();
                            JMenuItem[] items = colorList.getMenuItems();
                            for( JMenuItem m : items ) {
                                colorMenu.add( m );
                            }
                            // The popup is placed at height minus 2, so it overlaps the bottom of
                            // the button by two pixels.
                            colorMenu.show( fontColor, 0, fontColor.getHeight() - 2 );
                        } else {
                            Component com = arg0.getComponent();
                            if( com != null && com.isShowing() ) {
                                Point pos;
                                // The parent's own screen position is the fallback if the child's
                                // getLocationOnScreen throws. The menu is then shown at the
                                // parent's origin.
                                pos = editor.getParent().getLocationOnScreen();
                                try {
                                    pos = com.getLocationOnScreen();
                                } catch( Throwable exp ) {
                                    // do nothing
                                }
                                Point par = editor.getParent().getLocationOnScreen();
                                // The popup is shown relative to the editor's parent, so screen
                                // coordinates are converted. For example, a component at (300,200)
                                // on screen with its parent at (100,50) puts the menu at
                                // (200,150).
                                colorMenu.show( editor.getParent(), pos.x - par.x, pos.y - par.y );
                            }
                        }
                    }
                }
                // The press is consumed even when the editor is disabled, so no other mouse
                // listener on the button acts on it.
                arg0.consume();
            }
        } );
        addComponent( fontColor, GROUP_HTMLFORMAT, editor );

        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );

        addAction( "font-bold", bold, GROUP_HTMLFORMAT );
        addAction( "font-italic", italic, GROUP_HTMLFORMAT );
        addAction( "font-underline", underline, GROUP_HTMLFORMAT );

        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );

        addAction( "left-justify", left, GROUP_HTMLFORMAT );
        addAction( "center-justify", center, GROUP_HTMLFORMAT );
        addAction( "right-justify", right, GROUP_HTMLFORMAT );
        addAction( "justified-justify", justify, GROUP_HTMLFORMAT );
        // The ButtonGroup makes the four alignment toggles mutually exclusive.
        ButtonGroup aligngroup = new ButtonGroup();
        aligngroup.add( left );
        aligngroup.add( center );
        aligngroup.add( right );
        aligngroup.add( justify );
        ActionMap map = editor.getEditor().getActionMap();

        addComponent( new JToolBar.Separator( sepDimension ), GROUP_HTMLFORMAT, editor );
        addAction( "bulletListAction", bulletList, GROUP_HTMLFORMAT );
        addAction( "numberedListAction", numberList, GROUP_HTMLFORMAT );
        Action a;
        // Tab and Shift+Tab are stored as accelerators on the indent actions only when the action
        // map holds them.
        a = map.get( "paraIndentRight" );
        if( a != null ) {
            a.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 ) );
        }
        addAction( "paraIndentRight", blockRight, GROUP_HTMLFORMAT );
        a = map.get( "paraIndentLeft" );
        if( a != null ) {
            a.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK ) );
        }
        addAction( "paraIndentLeft", blockLeft, GROUP_HTMLFORMAT );
        addAction( "InsertHR", hr, GROUP_HTMLFORMAT );
        addAction( "addimage", addimage, GROUP_HTMLFORMAT );
        addAction( "hyperlink", hyperlink, GROUP_HTMLFORMAT );
    }

    private void createEditButtons() {
        if( editComponentsCreated ) {
            return;
        }
        editComponentsCreated = true;
        undoButton = createButton( "backward", DEFAULT_COMPONENTS.btnUndo );
        redoButton = createButton( "forward", DEFAULT_COMPONENTS.btnRedo );
        search = createButton( "search_init", DEFAULT_COMPONENTS.btnFind );
        htmlFormat = createButton( "format", DEFAULT_COMPONENTS.btnChangeFormat );
        htmlFormat.setText( HtmlEditorUtils.getTranslation( "PlainText" ) );
        htmlFormat.setIcon( HtmlEditorUtils.getResourceImage( "format_plain.png" ) );
        htmlFormat.setIconTextGap( 2 );

        // The spell check buttons and the short key exist only when a spell checker is available.
        // Otherwise spellchecker and autoSpell stay null.
        if( SpellCheckerProxy.isSpellCheckerAvailable() ) {
            spellchecker = createButton( "spellchecker", DEFAULT_COMPONENTS.btnCheckSpelling );
            boolean autoSpellChecker = editor.isAutoSpellCheck();
            autoSpell = createToogleButton( "autospell", DEFAULT_COMPONENTS.btnAutoSpellCheck );
            autoSpell.setSelected( autoSpellChecker );
            SpellCheckerProxy.enableShortKey( editor.getEditor(), true );
            addAction( "spell-checking", spellchecker, GROUP_EDIT );
            addComponent( autoSpell, GROUP_EDIT, editor );
            SpellCheckerProxy.ActivationCallback callback;
            callback = new SpellCheckerProxy.ActivationCallback() {

                @Override
                public void setActive( boolean active ) {
                    // The callback clears its own reference from the toolbar the first time it
                    // fires. It then shows or hides both spell buttons.
                    toolbar.putClientProperty( "activator", null );
                    spellchecker.setVisible( active );
                    autoSpell.setVisible( active );
                }
            };
            SpellCheckerProxy.activate( callback );
            // The callback is kept as a toolbar client property under "activator".
            toolbar.putClientProperty( "activator", callback );
        }

        Action a;
        a = addAction( "undo", undoButton, GROUP_UNDOREDO );
        if( a != null ) {
            a.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Z, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        }
        a = addAction( "redo", redoButton, GROUP_UNDOREDO );
        if( a != null ) {
            a.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Y, InetHtmlEditorKit.SHORTCUT_KEY_MASK ) );
        }

        addAction( "search-init", search, GROUP_UNDOREDO );

        undoButton.setEnabled( true );
        // The format button is added only when the editor asks for one. notifyFormat then sets its
        // label to match the current content type.
        if( editor.hasFormatButton() ) {
            addComponent( htmlFormat, GROUP_UNDOREDO, editor );
            notifyFormat( editor.isHtml() );
        }
    }

    /**
     * The .gif icon is tried first, then .png. If neither is found, the button has no icon. The
     * same name is used as the translation key for the tooltip.
     */
    private JButton createButton( String name, DEFAULT_COMPONENTS componentName ) {
        ImageIcon icon = HtmlEditorUtils.getResourceImage( name + ".gif" );
        if( icon == null ) {
            icon = HtmlEditorUtils.getResourceImage( name + ".png" );
        }
        JButton button = new JButton( icon );
        button.setName( componentName.name() );
        button.setToolTipText( HtmlEditorUtils.getTranslation( name ) );
        return button;
    }

    private JToggleButton createToogleButton( String name, DEFAULT_COMPONENTS componentName ) {
        ImageIcon icon = HtmlEditorUtils.getResourceImage( name + ".gif" );
        if( icon == null ) {
            icon = HtmlEditorUtils.getResourceImage( name + ".png" );
        }

        JToggleButton button = new JToggleButton( icon );
        button.setToolTipText( HtmlEditorUtils.getTranslation( name ) );
        button.setName( componentName.name() );
        return button;
    }

    private Action addAction( String name, AbstractButton button, Integer groupName ) {
        Action action = editor.getEditor().getActionMap().get( name );
        if( action != null ) {
            action.putValue( Action.SHORT_DESCRIPTION, HtmlEditorUtils.getTranslation( name ) );
            // setAction replaces the button's text and icon with the action's values. The ones set
            // in createButton are saved and restored afterwards.
            String text = button.getText();
            Icon icon = button.getIcon();
            button.setAction( action );
            button.setText( text );
            button.setIcon( icon );
            addComponent( button, groupName, editor );
        } else if( Logger.doesLog( 2 ) ) {
            Logger.warning( "Editor action not found: '" + name + "'" );
        }
        return action;
    }

    /**
     * Add the buttons for the toolbars.
     */
    protected void addButtons() {

        // Separators inside a group use the default separator width with a fixed height of 16
        // pixels.
        sepDimension = new Dimension( new JToolBar.Separator().getPreferredSize().width, 16 );

        // GROUP_DEFAULT always exists. The other three groups exist only when a toolbar was
        // created, so with no toolbar this method only sets up that group.
        comMap.put( GROUP_DEFAULT, new ComponentGroup<Component>( false, false ) );

        if( toolbar != null ) {
            comMap.put( GROUP_EDIT, new ComponentGroup<Component>( false, true ) );
            comMap.put( GROUP_UNDOREDO, new ComponentGroup<Component>( false, false ) );
            comMap.put( GROUP_HTMLFORMAT, new ComponentGroup<Component>( true, true ) );
            if( isEditable ) {
                createEditButtons();
            }
            if( isHtml ) {
                createHtmlButtons();
            }
            // The editor may add its own components to the default, edit and format groups before
            // they are laid out.
            editor.addButtons( comMap.get( GROUP_DEFAULT ), comMap.get( GROUP_EDIT ), comMap.get( GROUP_HTMLFORMAT ) );
            // toolbar => add default components
            for( Component c : comMap.get( GROUP_DEFAULT ) ) {
                addComponent( c, null, editor );
            }
            // The toolbar is wrapped in InetToolBar and placed at the top of the editor.
            // setEditable then sets the enabled states and rebuilds the toolbar.
            editor.add( new InetToolBar( toolbar ), BorderLayout.NORTH );
            setEditable( isEditable );
        }
        updateToolbar();
    }

    /**
     * Return {@code true} if auto spell check is enabled.
     *
     * @return {@code true} if auto spell check is enabled
     */
    protected boolean isAutoSpellCheck() {
        // This returns false when no spell checker was available, because the toggle was never
        // created.
        return autoSpell != null && autoSpell.isSelected();
    }

    /**
     * Notify that the status of the html format button (if existing) should change.
     *
     * @param isHtml true if the content is currently html
     */
    public void notifyFormat( boolean isHtml ) {
        if( htmlFormat != null ) {
            // The label names the format the button switches to. For HTML content it shows the
            // plain text entry.
            htmlFormat.setText( HtmlEditorUtils.getTranslation( isHtml ? "PlainText" : "HtmlText" ) );
            htmlFormat.setIcon( HtmlEditorUtils.getResourceImage( isHtml ? "format_plain.png" : "format_html.png" ) );
        }
    }

    /**
     * Notify that the visible status of the toolbar should change.
     *
     * @param isVisible the new visible value
     */
    public void setToolbarVisible( boolean isVisible ) {
        if( toolbar != null ) {
            toolbar.setVisible( isVisible );
        }
    }

    /**
     * Enable the given groups.
     *
     * @param groups the groups
     */
    public void enableGroups( Integer... groups ) {
        // This only flips the group flags and leaves component states alone. It does not rebuild
        // the toolbar, so the change shows only after updateToolbar runs.
        changeGroupStatus( true, true, false, groups );
    }

    /**
     * Disable the given groups.
     *
     * @param groups the groups
     */
    public void disableGroups( Integer... groups ) {
        changeGroupStatus( false, false, false, groups );
    }

    /**
     * groupStatus sets the group flag, which decides whether updateToolbar shows the group. enable
     * is applied to each component only when allTypes is true. Unknown group ids and a null array
     * are ignored.
     */
    private void changeGroupStatus( boolean groupStatus, boolean enable, boolean allTypes, Integer... groups ) {
        if( groups == null ) {
            return;
        }
        for( Integer groupName : groups ) {
            ComponentGroup<Component> group = comMap.get( groupName );
            if( group != null ) {
                group.setEnabled( groupStatus );
                if( allTypes ) {
                    for( Component c : group ) {
                        c.setEnabled( enable );
                    }
                }
            }
        }
    }

    private void checkGroups( boolean isEditable, boolean isHtml ) {
        // Nothing is created for read-only content. HTML buttons are created only for HTML
        // content. The created flags make each creation run at most once.
        if( isEditable ) {
            if( !editComponentsCreated ) {
                createEditButtons();
            }
            if( !htmlButtonsCreated && isHtml ) {
                createHtmlButtons();
            }
        }
    }

    /**
     * Enable or disable the components of all groups depending on the editable state.
     *
     * @param isEditable if the main content is editable
     */
    public void setEditable( boolean isEditable ) {
        // The keys are copied into a TreeSet, so removing GROUP_DEFAULT here leaves comMap
        // unchanged. GROUP_DEFAULT is skipped only when making the toolbar read-only, so its
        // components keep their enabled state.
        TreeSet<Integer> groups = new TreeSet<>( comMap.keySet() );
        if( isEditable ) {
            // Edit and HTML buttons are created lazily before enabling. This makes them part of
            // the groups that get enabled and shown.
            checkGroups( isEditable, editor.isHtml() );
        } else {
            // default group has always enabled values
            groups.remove( GROUP_DEFAULT );
        }
        // allTypes is true here, so both the group flag and every component's enabled state follow
        // the editable value.
        changeGroupStatus( isEditable, isEditable, true, groups.toArray( new Integer[0] ) );
        updateToolbar();
    }

    /**
     * Enable components in {@link BaseEditorToolBar#GROUP_HTMLFORMAT GROUP_HTMLFORMAT}.
     *
     * @param canFormat if the group can be enabled
     */
    protected void setEnableFormatButtons( boolean canFormat ) {
        checkGroups( editor.isEditable(), editor.isHtml() );
        // The group is shown when formatting is allowed and the editor is editable. Its components
        // are also enabled only when the editor itself is enabled.
        changeGroupStatus( canFormat && editor.isEditable(),
                           editor.isEnabled() && editor.isEditable() && canFormat,
                           true,
                           GROUP_HTMLFORMAT );
        updateToolbar();
    }

    /**
     * Rebuild the main tool bar from all enabled, non-empty component groups.
     */
    public void updateToolbar() {
        if( toolbar == null ) {
            return;
        }
        // While this flag is set, componentAdded and componentRemoved return at once. The
        // toolbar's own removeAll and add calls below would otherwise push every component back
        // into GROUP_DEFAULT and trigger another rebuild from inside this one. The finally block
        // clears it even if an add throws.
        toolBarUpdateMode = true;
        try {
            // A cheap approach: remove all and add what's required
            toolbar.removeAll();

            boolean space = false;
            ArrayList<Integer> sortedKeys = new ArrayList<>( comMap.keySet() );
            // Groups are laid out by ascending id: GROUP_DEFAULT (1), GROUP_EDIT (100),
            // GROUP_HTMLFORMAT (200), GROUP_UNDOREDO (300). A group created with any other id
            // appears according to its number; for example, 150 goes between the edit and format
            // groups.
            Collections.sort( sortedKeys );
            for( int i = 0; i < sortedKeys.size(); i++ ) {
                Integer key = sortedKeys.get( i );
                ComponentGroup<Component> list = comMap.get( key );
                // Empty groups and groups whose flag is disabled add nothing to the toolbar, not
                // even separators.
                if( list.size() == 0 || !list.isEnabled() ) {
                    continue;
                }
                // left separator?
                if( list.requiresLeftSep() && i > 0 && !space ) {
                    toolbar.add( new JToolBar.Separator() );
                }

                // add buttons to toolbar
                space = false;
                for( Component c : list ) {
                    toolbar.add( c );
                }

                // right side separator?
                if( list.requiresRightSep() && i < sortedKeys.size() - 1 ) {
                    // add separator
                    toolbar.add( new JToolBar.Separator() );
                    space = true;
                }
            }
        } finally {
            toolBarUpdateMode = false;
        }
    }

    @Override
    public void componentAdded( ContainerEvent e ) {
        // A component added directly to the toolbar by outside code, with no rebuild running, is
        // moved into GROUP_DEFAULT. The toolbar is then rebuilt so that group keeps its place in
        // the ordering.
        if( toolBarUpdateMode ) {
            return;
        }
        addComponent( e.getChild(), GROUP_DEFAULT, editor );
        updateToolbar();
    }

    @Override
    public void componentRemoved( ContainerEvent e ) {
        if( toolBarUpdateMode ) {
            return;
        }
        // A component removed directly from the toolbar is also dropped from GROUP_DEFAULT, so the
        // next rebuild does not add it back. indexOf uses equals and only the first match is
        // removed. Components in other groups stay in their group.
        ComponentGroup<Component> list = comMap.get( GROUP_DEFAULT );
        if( list != null && e.getChild() != null ) {
            int index = list.indexOf( e.getChild() );
            if( index >= 0 ) {
                list.remove( index );
            }
        }
        updateToolbar();
    }

    /**
     * Enable or disable all components. Components of disabled groups are not changed.
     *
     * @param enabled the new value
     */
    public void setEnabled( boolean enabled ) {
        // Only components of groups whose flag is enabled are touched. The flags themselves and
        // the toolbar layout stay as they are.
        if( enabled ) {
            checkGroups( editor.isEditable(), editor.isHtml() );
        }
        for( ComponentGroup<Component> group : comMap.values() ) {
            if( group.isEnabled() ) {
                for( Component c : group ) {
                    c.setEnabled( enabled );
                }
            }
        }
    }

    /**
     * Returns the toolbar.
     *
     * @return the JToolBar
     */
    public JToolBar getToolbar() {
        return toolbar;
    }

    /**
     * Set the selection color of the color list.
     *
     * @param c the color
     */
    public void setSelectionColor( Color c ) {
        if( colorList != null ) {
            colorList.setSelectionColor( c );
        }
    }

    /**
     * Set the visibility of the search button.
     *
     * @param select true if the button should be visible
     */
    public void setSearchVisible( boolean select ) {
        if( search != null ) {
            search.setVisible( select );
        }
    }

    /**
     * Set the selected state of the bold button.
     *
     * @param select value
     */
    public void setBoldSelected( boolean select ) {
        if( bold != null ) {
            bold.setSelected( select );
        }
    }

    /**
     * Set the selected state of the italic button.
     *
     * @param select value
     */
    public void setItalicSelected( boolean select ) {
        if( italic != null ) {
            italic.setSelected( select );
        }
    }

    /**
     * Set the selected state of the underline button.
     *
     * @param select value
     */
    public void setUnderlineSelected( boolean select ) {
        if( underline != null ) {
            underline.setSelected( select );
        }
    }

    /**
     * Select the font name in the font name combobox.
     *
     * @param name the font name
     */
    public void setSelectedFontName( String name ) {
        if( fontNameComboBox != null ) {
            fontNameComboBox.setSelectedItem( name );
        }
    }

    /**
     * Select the font size in the font size combobox.
     *
     * @param size the font size
     */
    public void setSelectedFontSize( Object size ) {
        if( fontSizeComboBox != null ) {
            fontSizeComboBox.setSelectedItem( size );
        }
    }

    /**
     * Set the selected state of the left align button.
     *
     * @param select value
     */
    public void setLeftSelected( boolean select ) {
        if( left != null ) {
            left.setSelected( select );
        }
    }

    /**
     * Set the selected state of the center align button.
     *
     * @param select value
     */
    public void setCenterSelected( boolean select ) {
        if( center != null ) {
            center.setSelected( select );
        }
    }

    /**
     * Set the selected state of the right align button.
     *
     * @param select value
     */
    public void setRightSelected( boolean select ) {
        if( right != null ) {
            right.setSelected( select );
        }
    }

    /**
     * Set the selected state of the justify button.
     *
     * @param select value
     */
    public void setJustifySelected( boolean select ) {
        if( justify != null ) {
            justify.setSelected( select );
        }
    }

    /**
     * @return the fontNameComboBox
     */
    public JComboBox getFontNameComboBox() {
        return fontNameComboBox;
    }

    /**
     * @return the fontSizeComboBox
     */
    public JComboBox getFontSizeComboBox() {
        return fontSizeComboBox;
    }

    /**
     * @return the fontColor
     */
    public JButton getFontColor() {
        return fontColor;
    }

    /**
     * @return the colorMenu
     */
    public JPopupMenu getColorMenu() {
        return colorMenu;
    }

    /**
     * @return the colorList
     */
    public ColorList getColorList() {
        return colorList;
    }

    /**
     * @return the bold
     */
    public JToggleButton getBold() {
        return bold;
    }

    /**
     * @return the italic
     */
    public JToggleButton getItalic() {
        return italic;
    }

    /**
     * @return the underline
     */
    public JToggleButton getUnderline() {
        return underline;
    }

    /**
     * @return the left
     */
    public JToggleButton getLeft() {
        return left;
    }

    /**
     * @return the center
     */
    public JToggleButton getCenter() {
        return center;
    }

    /**
     * @return the right
     */
    public JToggleButton getRight() {
        return right;
    }

    /**
     * @return the justify
     */
    public JToggleButton getJustify() {
        return justify;
    }

    /**
     * @return the bulletList
     */
    public JButton getBulletList() {
        return bulletList;
    }

    /**
     * @return the numberList
     */
    public JButton getNumberList() {
        return numberList;
    }

    /**
     * @return the blockLeft
     */
    public JButton getBlockLeft() {
        return blockLeft;
    }

    /**
     * @return the blockRight
     */
    public JButton getBlockRight() {
        return blockRight;
    }

    /**
     * @return the hr
     */
    public JButton getHr() {
        return hr;
    }

    /**
     * @return the hyperlink
     */
    public JButton getHyperlink() {
        return hyperlink;
    }

    /**
     * @return the undoButton
     */
    public JButton getUndoButton() {
        return undoButton;
    }

    /**
     * @return the redoButton
     */
    public JButton getRedoButton() {
        return redoButton;
    }

    /**
     * @return the htmlFormat
     */
    public JButton getHtmlFormat() {
        return htmlFormat;
    }

    /**
     * @return the addimage
     */
    public JButton getAddimage() {
        return addimage;
    }

    /**
     * @return the spellchecker
     */
    public JButton getSpellchecker() {
        return spellchecker;
    }

    /**
     * @return the autoSpell
     */
    public JToggleButton getAutoSpell() {
        return autoSpell;
    }

    /**
     * @return the buttonoffset
     */
    public int getButtonoffset() {
        return buttonoffset;
    }

    /**
     * Enable the undo button.
     *
     * @param enabled the enable value
     */
    public void setUndoButtonEnabled( boolean enabled ) {
        if( undoButton != null ) {
            undoButton.setEnabled( enabled );
        }
    }

    /**
     * Enable the redo button.
     *
     * @param enabled the enable value
     */
    public void setRedoButtonEnabled( boolean enabled ) {
        if( redoButton != null ) {
            redoButton.setEnabled( enabled );
        }
    }

    /**
     * @return the addImage action
     */
    public Action getAddImageAction() {
        return addimage != null ? addimage.getAction() : null;
    }

    /**
     * Enable the add image button.
     *
     * @param enabled the enable value
     */
    public void setAddImageEnabled( boolean enabled ) {
        if( addimage != null ) {
            addimage.setEnabled( enabled );
        }
    }

    /**
     * Set the selected state of the auto spell checker button.
     *
     * @param enabled the selected value
     */
    public void setAutoSpellSelected( boolean enabled ) {
        if( autoSpell != null ) {
            autoSpell.setSelected( enabled );
        }
    }

    /**
     * A component group. It has the information if a group can have an left and right separator and if is enables.
     *
     */
    private class ComponentGroup<T> extends ArrayList<T> {
        private static final long serialVersionUID = -8231009536777119100L;

        private boolean requiresLeftSep;

        private boolean requiresRightSep;

        private boolean enabled = true;

        /**
         * This is set by the add, remove, clear and retain overrides below, and reset only by
         * notifyChanges.
         */
        private boolean hadChanges = false;

        /**
         * Create a new component group.
         *
         * @param requiresLeftSep if there should be an left seperator
         * @param requiresRightSep if there should be an right seperator
         */
        public ComponentGroup( boolean requiresLeftSep, boolean requiresRightSep ) {
            this.requiresLeftSep = requiresLeftSep;
            this.requiresRightSep = requiresRightSep;
        }

        /**
         * Return {@code true} if an left separator is required.
         *
         * @return {@code true} if an left separator is required
         */
        public boolean requiresLeftSep() {
            return requiresLeftSep;
        }

        /**
         * Return {@code true} if an right separator is required.
         *
         * @return {@code true} if an right separator is required
         */
        public boolean requiresRightSep() {
            return requiresRightSep;
        }

        /**
         * Set if this group is enabled.
         *
         * @param enabled the enabled value
         */
        public void setEnabled( boolean enabled ) {
            this.enabled = enabled;
        }

        /**
         * @param requiresLeftSep if there should be an left separator
         */
        public void setRequiresLeftSep( boolean requiresLeftSep ) {
            this.requiresLeftSep = requiresLeftSep;
        }

        /**
         * @param requiresRightSep if there should be an right separator
         */
        public void setRequiresRightSep( boolean requiresRightSep ) {
            this.requiresRightSep = requiresRightSep;
        }

        /**
         * Return if this group is enabled.
         *
         * @return {@code true} if this group is enabled
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Return {@code true} if this component was changed since the last {@link #notifyChanges() notify}.
         *
         * @return {@code true} if this component was changed
         */
        public boolean hadChanges() {
            return hadChanges;
        }

        /**
         * Notify that all changes are handled in outer methods. The has changes state is reset after this call.
         */
        public void notifyChanges() {
            hadChanges = false;
        }

        @Override
        public void add( int index, T element ) {
            hadChanges = true;
            super.add( index, element );
        }

        @Override
        public boolean add( T e ) {
            hadChanges = true;
            return super.add( e );
        }

        @Override
        public boolean addAll( Collection<? extends T> c ) {
            hadChanges = true;
            return super.addAll( c );
        }

        @Override
        public boolean addAll( int index, Collection<? extends T> c ) {
            hadChanges = true;
            return super.addAll( index, c );
        }

        @Override
        public void clear() {
            hadChanges = true;
            super.clear();
        }

        @Override
        public T remove( int index ) {
            hadChanges = true;
            return super.remove( index );
        }

        @Override
        public boolean remove( Object o ) {
            hadChanges = true;
            return super.remove( o );
        }

        @Override
        public boolean removeAll( Collection<?> c ) {
            hadChanges = true;
            return super.removeAll( c );
        }

        @Override
        public boolean retainAll( Collection<?> c ) {
            hadChanges = true;
            return super.retainAll( c );
        }

        /**
         * Returns the enabled state and the components of this group.
         *
         * @return a string
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append( "ComponentGroup( enabled=" ).append( enabled ).append( " )\n" );
            sb.append( super.toString() );
            return sb.toString();
        }
    }

    /**
     * Document filter that only lets digits through.
     */
    private static class MyFilter extends DocumentFilter {
        /**
         * Inserted and replacing text has all non-digits removed. For example, "1a2.5" becomes
         * "125", and input with no digits inserts an empty string. Deletions pass through
         * unchanged.
         */
        @Override
        public void insertString( FilterBypass fb, int off, String str, AttributeSet attr ) throws BadLocationException {
            fb.insertString( off, filterPositiveNumber( str ), attr );
        }

        @Override
        public void remove( FilterBypass fb, int off, int len ) throws BadLocationException {
            fb.remove( off, len );
        }

        @Override
        public void replace( FilterBypass fb, int off, int len, String str, AttributeSet attr )
                throws BadLocationException {

            fb.replace( off, len, filterPositiveNumber( str ), attr );
        }

        private String filterPositiveNumber( String in ) {
            StringBuilder sb = new StringBuilder();

            for( char c : in.toCharArray() ) {
                // Character.isDigit also accepts Unicode digits outside 0 to 9.
                if( Character.isDigit( c ) ) {
                    sb.append( c );
                }
            }
            return sb.toString();
        }
    }
}
