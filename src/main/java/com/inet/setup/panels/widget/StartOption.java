package com.inet.setup.panels.widget;

import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Represents a single start option in the {@link com.izforge.izpack.panels.finish.FinishPanel FinishPanel}
 * with all relevant data like text, action, etc
 *
 */
public class StartOption {

    private static String IMG_DESIGNER = "com/inet/setup/images/installer.image.designer.png";
    private static String IMG_SERVER = "com/inet/setup/images/installer.image.server.png";
    private static String IMG_DOCUMENTATION = "com/inet/setup/images/Dokumentation48.png";

    /**
     * This enum has the purpose to define static values for grouping the <code>StartOption</code>'s arbitrarily.
     * Each group has an <code>image</code> and a description key, used to lay out the options in a JPanel.
     *
     */
    public enum OptionGroup {
        /**
         * The enum constants run fetchImage when OptionGroup is first loaded, so ResourceManager
         * must already be initialised by then.
         */
        Designer(fetchImage(IMG_DESIGNER), "FinishPanel.startDesigner"),
        Server(fetchImage(IMG_SERVER), "FinishPanel.serverOptions"),
        Documentation(fetchImage(IMG_DOCUMENTATION), "FinishPanel.docTitle");

        private final ImageIcon image;
        private final String description;

        OptionGroup(ImageIcon image, String description) {
            this.image = image;
            this.description = description;
        }

        ImageIcon getImage() {
            return image;
        }

        public String getDescription() {
            return description;
        }

    }

    /**
     * Constructor.
     */
    public StartOption(OptionGroup group, String text, String tooltip, Runnable action, Runnable negativeAction, boolean isInitiallySelected) {
        this.group = group;
        this.text = text;
        this.tooltip = tooltip;
        this.action = action;
        this.negativeAction = negativeAction;
        this.isInitiallySelected = isInitiallySelected;
    }

    Runnable getAction() {
        return action;
    }

    OptionGroup getGroup() {
        return group;
    }

    public String getText() {
        return text;
    }

    /**
     * Failures are printed and null is returned, so a group built from a missing resource has a
     * null image.
     */
    private static ImageIcon fetchImage(String res) {
        ImageIcon img = null;
        try {
            img = ResourceManager.getInstance().getImageIconResource(res);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }


    private final OptionGroup group;
    private final Runnable action;
    private final String text;
    private final String tooltip;
    private final boolean isInitiallySelected;
    private final Runnable negativeAction;

    String getTooltipText() {
        return tooltip;
    }

    public boolean isInitiallySelected() {
        return isInitiallySelected;
    }

    /**
     * Optional action that will be executed if this option has been unchecked.
     */
    public Runnable getNegativeAction() {
        return negativeAction;
    }
}
