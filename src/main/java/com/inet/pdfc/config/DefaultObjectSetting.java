package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * Base of the object settings. A new instance is added to the object settings that every {@link DefaultSetting}
 * knows, so its value can be read and written by name with {@link Settings#getSetting(String)} and
 * {@link Settings#setSetting(Object, String)}. Sub classes convert the value from and to its string form.
 */
@SuppressWarnings( "rawtypes" )
@PublicApi
public abstract class DefaultObjectSetting implements ObjectSetting
{
    private final String name;

    /**
     * Create and register an object setting.
     *
     * @param name the name of the setting, unique among the object settings
     */
    public DefaultObjectSetting( String name )
    {
        this.name = name;
        DefaultSetting.addObjectSetting( this );
    }

    @Override
    public String name()
    {
        return name;
    }

    @Override
    public String getTyp()
    {
        return "OBJECT";
    }

    @Override
    public String toString()
    {
        return name;
    }
}
