/*
 * Builds two preconfigured Echo2 components: a fixed-size container anchored at 50% from the left
 * and pulled back by half its width, and a header grid that puts a styled title label in front of
 * optional buttons.
 */
package com.inet.remote.gui.template;

import com.inet.remote.gui.style.AdHocStyle;

import echopointng.ContainerEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.layout.GridLayoutData;

public class ComponentFactory {
    
    
    /**The function creates a positioned container which can be used for floating elements.
     * @param width      The width of the container.
     * @param height     The height of the container.
     * @return           A configured ContainerEx
     */
    public static ContainerEx createFloatingContainer(int width, int height) {
        ContainerEx floatContainer = new ContainerEx();
        floatContainer.setPosition(2);
        // The first inset is minus half the width, using integer division: width 300 gives -150
        // and width 301 also gives -150. Together with the 50% left offset this moves the
        // container back by half its own width.
        floatContainer.setOutsets(new Insets(width/2*-1,0,0,0));
        floatContainer.setWidth(new Extent(width));
        floatContainer.setHeight(new Extent(height));
        floatContainer.setLeft(new Extent(50,Extent.PERCENT));
        return floatContainer;
    }
    public static Grid createTableHeader( String title, Button... buttons) {
        Label label = new Label(title);
        label.setStyleName(AdHocStyle.tableWrapperHeader.getName());
        Grid grid2 = null;
        // An explicit null array or an empty argument list both fall through to the single-column
        // branch, so the grid then holds only the label.
        if (buttons != null && buttons.length > 0) {
            // There is one column per button plus one for the label, so everything sits in a
            // single row. Column 0 gets 99% of the width, which pushes the buttons to the right
            // edge.
            grid2 = new Grid(buttons.length + 1);
            grid2.add(label);
            for (Button b : buttons) {
                grid2.add(b);
            }
            grid2.setColumnWidth(0, new Extent(99,Extent.PERCENT));
        } else {
            grid2 = new Grid(1);
            grid2.add(label);
        }
        // The left/bottom alignment is set on the label after it is added, and it applies in both
        // branches.
        GridLayoutData gridLayoutData = new GridLayoutData();
        gridLayoutData.setAlignment(new Alignment(Alignment.LEFT,Alignment.BOTTOM));
        label.setLayoutData(gridLayoutData);
        grid2.setWidth(new Extent(99, Extent.PERCENT));
        grid2.setHeight(new Extent(99, Extent.PERCENT));
        return grid2;
    }
    

}
