/*
 * A BoxLayout that invalidates its cached sizes for the target container whenever a component is
 * added or removed, so the next layout pass recomputes them.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;

public class AutoInvalidateBoxLayout extends BoxLayout implements LayoutManager {
    
    /**
     * The target container that is passed to invalidateLayout after each change.
     */
    Container container;
    
    public AutoInvalidateBoxLayout(Container target, int axis) {
        super(target, axis);
        container = target;
    }
    
    @Override
    public void addLayoutComponent(String name, Component comp) {
        super.addLayoutComponent(name, comp);
        invalidateLayout(container);
    }
    
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        super.addLayoutComponent(comp, constraints);
        invalidateLayout(container);
    }
    
    @Override
    public void removeLayoutComponent(Component comp) {
        super.removeLayoutComponent(comp);
        invalidateLayout(container);
    }
    
}
