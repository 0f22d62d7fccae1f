package com.inet.viewer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.plaf.ComponentUI;

/**
 * Creates instances of a component class whose superclass is replaced by the class of a given UI delegate.
 */
class RendererDecorator
{
    private PatchingClassLoader loader;

    /**
     * Initiate a RenderDecorator
     * <p>
     * On executing {@link #createPatchedInstance(Object, Object) }, binary class data of the class of <code>component</code> are
     * loaded and the name of its superclass is replaced by the class name of <code>ui</code>.<br>
     * The original superclass of <code>component</code> is lost. So there are no methods available from the original superclass
     * that are overwritten in the target class.
     *
     * @param parent the parent classloader of the patching classloader
     */
    RendererDecorator( final ClassLoader parent )
    {
        try
        {
            // Creating a class loader may need a permission, so it is done privileged. On failure
            // loader stays null and instances come back unchanged.
            loader = (PatchingClassLoader)AccessController.doPrivileged( new PrivilegedAction()
            {
                public Object run()
                {
                    return new PatchingClassLoader( parent );
                }
            } );
        }
        catch( Throwable t )
        {
            // no class loader could be created: instances are returned unchanged
        }
    }

    /**
     * Creates a new instance of *component*'s class with the class of <code>ui</code> as superclass. see
     * {@link PatchingClassLoader#createPatchedInstance(Object, Object)}
     */
    Object createPatchedInstance( Object component, Object ui )
    {
        // Without a loader, the component itself is returned.
        if( loader != null )
        {
            return loader.createPatchedInstance( component, ui );
        }
        else
        {
            return component;
        }
    }

    private static class PatchingClassLoader
        extends ClassLoader
    {
        PatchingClassLoader( ClassLoader parent )
        {
            super( parent );
        }

        /**
         * This method returns a new instance of <code>component</code>'s class with the class of <code>ui</code> as superclass.
         * If <code>ui</code> is a Multi UI, the class of its *first* <code>ComponentUI</code> is used.
         * If anything fails, <code>component</code> is returned.
         * @param component Object
         * @param ui Object
         * @return specified instance
         */
        public Object createPatchedInstance( Object component, Object ui )
        {
            try
            {
                // Class file and resource names use '/' instead of '.'.
                String class_old = component.getClass().getName().replace( '.', '/' );

                String class_new = ui.getClass().getName().replace( '.', '/' );

                // for Multi UIs use the class of the first contained UI
                if( class_new.startsWith( "javax/swing/plaf/multi/Multi" ) )
                {
                    // For a Multi UI its first contained UI gives the new superclass; getUIs is
                    // called by reflection.
                    ComponentUI[] array = (ComponentUI[])ui.getClass().getMethod( "getUIs", null ).invoke( ui, null );
                    class_new = array[0].getClass().getName().replace( '.', '/' );
                }

                String super_name = component.getClass().getSuperclass().getName().replace( '.', '/' );

                // Reads the component's own class file from the classpath. The whole file is taken
                // to be available at once.
                InputStream in = getClass().getResourceAsStream( "/" + class_old + ".class" );
                byte[] class_binary = new byte[in.available()];
                DataInputStream din = new DataInputStream( in );
                din.readFully( class_binary );
                in.close();

                // replace the superclass name in the constant pool and patch its length byte
                StringBuffer sb = new StringBuffer( new String( class_binary, 0 ) );
                // The buffer was built with String(byte[], int), one char per byte, so char
                // indices equal byte offsets in the class file. Only the first occurrence of the
                // superclass name is replaced.
                int i = sb.indexOf( super_name );
                sb.replace( i, i + super_name.length(), class_new );
                // In the class file constant pool an entry's UTF-8 length comes right before its
                // bytes; this byte is set to the new name's length.
                sb.setCharAt( i - 1, (char)class_new.length() );
                // Each char goes back to exactly one byte, undoing the one char per byte build
                // above.
                class_binary = new byte[sb.length()];
                for( int j = 0; j < class_binary.length; j++ )
                {
                    class_binary[j] = (byte)sb.charAt( j );
                }

                // Defined under the component's name in this loader, so it is a different runtime
                // class from the component's. A second call for the same class here fails in
                // defineClass, and the catch returns component.
                Class<?> cls = defineClass( component.getClass().getName(), class_binary, 0, class_binary.length );

                // Needs an accessible no-argument constructor; otherwise the catch returns
                // component.
                return cls.newInstance();
            }
            catch( Throwable e )
            {
                return component;
            }
        }
    }
}
