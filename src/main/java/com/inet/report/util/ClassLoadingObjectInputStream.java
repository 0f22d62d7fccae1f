package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that will deserialize object using a specific Classloader if the class was not 
 * found with the normal resolveClass logic. 
 *
 */
public final class ClassLoadingObjectInputStream extends ObjectInputStream
{
	private final ClassLoader loader;

	public ClassLoadingObjectInputStream(InputStream stream, ClassLoader loader) throws IOException 
	{
		super(stream);
		this.loader = loader;
	}


	/**
	 * @see ObjectInputStream#resolveClass(ObjectStreamClass)
	 */
	@Override
	protected final Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException 
	{
		// The normal lookup is tried first. Only when it fails is the class loaded and initialised
		// through the given loader, and a failure there propagates to the caller.
		try
		{
			return super.resolveClass(desc);
		}
		catch (IOException | ClassNotFoundException ex)
		{
			return Class.forName(desc.getName(), true, loader);
		}
	}
}
