package com.inet.chart3d.painter;

/**
 * A empty marker class for {@link Painter}.
 * 
 */
public interface Painter {

}
