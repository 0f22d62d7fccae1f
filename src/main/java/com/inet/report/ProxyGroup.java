/*
 * A Group subclass that only passes both constructor arguments to Group.
 */
package com.inet.report;

public class ProxyGroup extends Group {
    public ProxyGroup( RendererBase params, ReferenceHolder holder  ) {
    	super( params, holder );
	}
}
