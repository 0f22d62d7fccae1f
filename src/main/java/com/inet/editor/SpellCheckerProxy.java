package com.inet.editor;

import com.inet.html.utils.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * This class is a proxy to access the SpellChecker. The SpellChecker is
 * optional and accessed by reflection.
 */
public class SpellCheckerProxy {

    /**
     * Callback that is informed about the activation state of the spell checker,
     * also later when the dictionary has been loaded.
     */
    public static interface ActivationCallback {
        public void setActive(boolean active);
    }

    /**
     * Null when the SpellChecker class is not found. Then every call returns null and
     * isSpellCheckerAvailable is false.
     */
    private static Class<?> spellCheckerClass;

    /** LanguageChangeListener */
    private static Object initListener = null;

    /**
     * Weak references let a registered callback be collected. Entries are not removed here, and
     * cleared references are skipped when notifying.
     */
    private static ArrayList<WeakReference<ActivationCallback>> pendingActivations = new ArrayList<WeakReference<ActivationCallback>>();
    static{
        // spellCheckerClass is assigned first, so it stays set even if a later step in this block
        // throws.
        try {
            spellCheckerClass = Class.forName("com.inet.jortho.SpellChecker");
            
            // check that the initial dictionary is available
            new URL("file:dictionary_en.ortho").openStream().close();
            
            initListener = Class.forName("com.inet.editor.DictionaryListener").newInstance();
            // The method is looked up by this exact name through call(), so it must match the
            // SpellChecker method name.
            call("addLanguageChangeLister", initListener);
            
            //Now we must initialize the SpellChecker, so that
            //it is ready for use when the user selects
            //the first EditorPane with spellcheck turned on:
            SpellCheckerProxy.registerDictionaries( new URL("file", null, ""), "en", "en" );
        } catch (Exception e) {
            // Every failure in the block lands here. The message is logged only when log level 3
            // is enabled.
            if (Logger.doesLog(3))
                Logger.info("Optional JOrtho spell checker not found, spell checking is disabled.");
        }
    }

    /**
     * Is a spellchecker optionally available.
     * 
     * @return true if the com.inet.jortho.SpellChecker is found.
     */
    public static boolean isSpellCheckerAvailable() {
        return spellCheckerClass != null;
    }

    static void notifyDictionaryLoaded() {
        // Runs at most once: initListener is cleared before the callbacks are notified, so later
        // calls return here.
        if ( initListener == null )
            return;
        
        initListener = null;
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
            // Callbacks are notified on the event dispatch thread with the loaded state at that
            // moment.
            final boolean active = isDictionaryLoaded();
            
            synchronized (pendingActivations ) {
                for( Iterator<WeakReference<ActivationCallback>> it = pendingActivations.iterator(); it.hasNext(); ){
                    WeakReference<ActivationCallback> ref = it.next();
                    ActivationCallback callback = ref.get();
                    if ( callback != null)
                        callback.setActive( active );
                }
            }
        }} );
    }

    /**
     * Set the activation status of this callback and register it for a later change
     * if no locale is selected yet.
     * @param callback
     */
    public static void activate( ActivationCallback callback ){
        // With a checker and a selected locale, the callback is activated at once. Without a
        // locale, it is set inactive and kept for notifyDictionaryLoaded.
        if ( isSpellCheckerAvailable() )
            synchronized (pendingActivations ) {
                if ( getCurrentLocale() != null )
                    callback.setActive( true );
                else{
                    pendingActivations.add( new WeakReference<ActivationCallback>( callback ) );
                    callback.setActive( false );
                }
            }
        else
            callback.setActive(false);
    }

    /**
     * @param textComponent
     * @param enable
     * @see com.inet.jortho.SpellChecker#enableAutoSpell(JTextComponent, boolean)
     */
    public static void enableAutoSpell( final JTextComponent textComponent, final boolean enable ){
        call( "enableAutoSpell", textComponent, enable );
    }

    /**
     * @return current selected locale
     * @see com.inet.jortho.SpellChecker#getCurrentLocale()
     */
    public static Locale getCurrentLocale()
    {
        Object result = call("getCurrentLocale");
        if(result instanceof Locale) {
            return (Locale) result;
        } else {
            return null;
        }
    }
    
    /**
     * @return application name
     * @see com.inet.jortho.SpellChecker#getApplicationName()
     */
    public static String getApplicationName()
    {
        Object result = call("getApplicationName");
        if(result instanceof String) {
            return (String) result;
        } else {
            return null;
        }
    }
    
    /**
     * @return the menu to start the checker
     * @see com.inet.jortho.SpellChecker#createCheckerMenu()
     */
    public static JMenu createCheckerMenu()
    {
        Object result = call("createCheckerMenu");
        if(result instanceof JMenu) {
            return (JMenu) result;
        } else {
            return null;
        }
    }

    /**
     * @return true if the dictionary was loaded, else false
     * @see com.inet.jortho.SpellChecker#isDictionaryLoaded()
     */
    public static boolean isDictionaryLoaded()
    {
        Object result = call("isDictionaryLoaded");
        if(result instanceof Boolean) {
            return ((Boolean)result).booleanValue();
        } else {
            return false;
        }
    }

    /**
     * @return the menu to select the current language
     * @see com.inet.jortho.SpellChecker#createLanguagesMenu()
     */
    public static JMenu createLanguagesMenu()
    {
        Object result = call("createLanguagesMenu");
        if(result instanceof JMenu) {
            return (JMenu) result;
        } else {
            return null;
        }
    }

    /**
     * @param textComponent
     * @param b
     * @see com.inet.jortho.SpellChecker#enableShortKey(JTextComponent, boolean)
     */
    public static void enableShortKey(JTextComponent textComponent, boolean b)
    {
        call("enableShortKey", textComponent, Boolean.valueOf(b));
    }

    /**
     * @param basefolder
     * @param initialCurrentLocale
     * @param initialApplicationName
     * @see com.inet.jortho.SpellChecker#registerDictionaries(URL, String, String)
     */
    public static void registerDictionaries(URL basefolder, String initialCurrentLocale, String initialApplicationName)
    {
        call("registerDictionaries", basefolder, initialCurrentLocale, initialApplicationName);
    }

    /**
     * Get Object from spellCheckerClass
     * @param methodName spellCheckerClass method name to invoke
     * @param args arguments for method call
     * @return result from the method of spellCheckerClass
     */
    private static Object call(String methodName, Object ... args)
    {
        // Returns null when the class is missing, the method is missing or the invocation fails.
        // The public wrappers map null to null or false.
        if(spellCheckerClass != null)
        {
            Object result = null;
            try
            {
                if(args != null && args.length > 0)
                {
                    Class<?>[] paramTypes = new Class<?>[args.length];
                    for(int i=0; i<args.length; i++)
                    {
                        // Parameter types come from the runtime argument classes. Boolean maps to
                        // boolean and any JTextComponent subclass maps to JTextComponent. Example:
                        // enableAutoSpell(aJTextPane, true) is looked up as (JTextComponent,
                        // boolean). A null argument throws here and ends in the generic catch.
                        paramTypes[i] = args[i].getClass();
                        if(paramTypes[i] == Boolean.class)
                            paramTypes[i] = boolean.class;
                        if(args[i] instanceof JTextComponent) {
                            paramTypes[i] = JTextComponent.class;
                        }
                    }
                    result = spellCheckerClass.getMethod(methodName, paramTypes).invoke(null, args);
                }
                else
                {
                    result = spellCheckerClass.getMethod(methodName).invoke(null);
                }
                return result;
            }
            catch (NoSuchMethodException e)
            {
                // Fallback: invokes the first public method with that name, whatever its parameter
                // types. An invocation failure is printed and null is returned.
                if(args.length > 0)
                {
                    try
                    {
                        
                        Method[] methods = spellCheckerClass.getMethods();
                        for(Method m : methods)
                        {
                            if(m.getName().equals(methodName))
                            {
                                return m.invoke(null, args);
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        System.out.println(e);
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
        return null;
    }

}
