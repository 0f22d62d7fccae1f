package com.inet.report.layout;

/**
 * This class wraps another FontDescriptor and delegates all metrics requests
 * to that delegate but uses the wrapper's modification mode to decide whether
 * to simulate some effect or not.
 * <br>
 * In the modes 1 and 2 every character is measured as the delegate's ascent
 * plus descent.
 */
public final class FontWrapper extends FontDescriptor {
    
        private final FontDescriptor delegate;
        private boolean isScaledDelegate = false;
	private int mode;        
	public FontWrapper(FontDescriptor delegate, int mode) {
	    super(delegate.getFamily(), delegate.getStyle(), delegate.getSize());
	    this.delegate = delegate;
	    // Fixed at construction, because the delegate is final.
	    if(delegate instanceof ScaledFont)
	        this.isScaledDelegate = true;
	    this.mode = mode;
	}
	public final int charWidth(char c) {
	    if( (mode == 2) || (mode == 1) ) {
                if(isScaledDelegate)
                    delegate.charWidth(c); // the width itself is not used here
	        // In modes 1 and 2 every character is as wide as the delegate's ascent plus descent.
	        return delegate.getAscent() + delegate.getDescent();
            }
	    return delegate.charWidth(c);
	}
	
	public final int measureText( String text ) {
	    if( (mode == 2) || (mode == 1) ) {
                // For example, 3 characters with ascent 180 and descent 40 measure 3 * 220 = 660.
                // Unlike the base method, there is no right-to-left dispatch here.
                return text.length() * (delegate.getAscent() + delegate.getDescent());    
            }
            // Delegate widths are summed as they come, including negative ones, without logging.
            int w = 0;
            for(int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                w += delegate.charWidth(c);
            }
            return w;
	}
	// only delegate metrics apply...
	public final int getAscent() {    return delegate.getAscent();     }
	public final int getDescent() {   return delegate.getDescent(); }
	public final int getLeading() {   return delegate.getLeading(); }
        public final int measureComplex(String text) {
            if(isScaledDelegate)
                ((ScaledFont)delegate).measureWidth(text, false);
            // Right-to-left text is therefore measured character by character, in the same way as
            // other text.
            return measureText(text);
        }
        public final FontDescriptor getDelegate() {
            return delegate;
        }
}
