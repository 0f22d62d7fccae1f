package com.inet.report.repository.filechooser.toolbar;

import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.FileSelectionListener;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Base class of the tool bars of the file chooser.
 */
public abstract class ToolBarBase extends JToolBar implements FileSelectionListener {

    /**
     * The rollover border used for all appended toggle buttons
     */
    private static CompoundBorder rolloverBorder;

    /**
     * The corresponding file chooser
     */
    private final ChooserState chooser;

    /**
     * Paints the border of a button while the mouse is over it.
     */
    private static MouseAdapter rolloverListener = new MouseAdapter(){

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseEntered(MouseEvent e){
            // The listener is only added to non-toggle buttons, so the source is always an
            // AbstractButton.
            AbstractButton b = (AbstractButton)e.getSource();
            // A disabled button keeps its border hidden on hover.
            if(b.isEnabled()){
                b.setBorderPainted(true);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseExited(MouseEvent e){
            AbstractButton b = (AbstractButton)e.getSource();
            // A selected button keeps its border after the mouse leaves, so the selection stays
            // visible.
            if(!b.isSelected()){
                b.setBorderPainted(false);
            }
        }
    };

    /**
     * The constructor.
     * 
     * @param chooser The corresponding {@link ChooserState}
     */
    public ToolBarBase(ChooserState chooser){
        super();
        // The tool bar is fixed in the chooser and cannot be dragged out.
        this.setFloatable(false);
        this.chooser = chooser;
        // The listener is registered before buildToolBar runs, so subclasses are attached even if
        // building fails later.
        this.chooser.addFolderListener(this);

        // Called from the constructor: subclass fields are not yet initialised here, and field
        // initialisers of the subclass run after this call and may overwrite what buildToolBar
        // set.
        this.buildToolBar();
    }

    /**
     * Append a button to the tool bar.
     *
     * If the given button is of type {@link javax.swing.JToggleButton}, the modul specific
     * rollover border will be applied. Other buttons show their border only while the mouse is over them.
     *
     * @param button     The given button
     */
    public void addButton(final AbstractButton button){

        if(button instanceof JToggleButton){
            JToggleButton toggleButton = (JToggleButton)button;
            toggleButton.setRolloverEnabled(true);

            // All toggle buttons share one border instance, created on first use.
            toggleButton.setBorder(this.createRolloverBorder());
        }else{
            button.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
            button.setMargin(new Insets(2, 2, 2, 2));
            // The border starts hidden; rolloverListener shows it while the mouse is over the
            // button.
            button.setBorderPainted(false);
            button.addMouseListener(rolloverListener);
        }

        this.add(button);
    }

    /**
     * Creates the modul specific rollover border (only, if not presented at time).
     * @return The given rollover border
     */
    private static CompoundBorder createRolloverBorder(){
        // The border is built once from the look and feel active at that moment; a later look and
        // feel change does not rebuild it.
        if(rolloverBorder==null){
            UIDefaults def = UIManager.getLookAndFeelDefaults();

            // The inner empty border adds one pixel of padding on each side inside the rollover
            // border.
            rolloverBorder = new CompoundBorder(
                                new javax.swing.plaf.basic.BasicBorders.RolloverButtonBorder(
                                    def.getColor("controlShadow"),
                                    def.getColor("controlDkShadow"),
                                    def.getColor("controlHighlight"),
                                    def.getColor("controlLtHighlight")
                                ),
                                new EmptyBorder(1, 1, 1, 1)
                            );
        }

        return rolloverBorder;
    }

    /**
     * Appends the given component.
     *
     * @param c The component
     */
    public void addComponent(Component c){
        this.add(c);
    }

    /**
     * Get the corresponding {@link ChooserState}.
     * @return  The given chooser.
     */
    protected ChooserState getChooser(){
        return this.chooser;
    }

    /**
     * Adds the buttons of this tool bar.
     */
    protected abstract void buildToolBar();
}
