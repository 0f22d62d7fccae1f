package com.inet.remote.gui.modules.configmanager;

import echopointng.DirectHtml;

/**
 * A DirectHtml whose enabled flag works inverted: enabling it hides it, disabling it shows it.
 */
public class InverseVisibilityHtml extends DirectHtml {
    @Override
    public void setEnabled( boolean enabled ) {
        // Both flags take the negated value: true leaves it disabled and hidden.
        super.setEnabled( !enabled );
        super.setVisible( !enabled );
    }
}
