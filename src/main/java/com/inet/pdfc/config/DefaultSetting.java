/*
 * Keeps every comparison setting as a string in one Properties map, under keys built by
 * SettingsControl.getKey from a setting and a purpose such as marker, color, visibility or object.
 * Colors are stored as the decimal ARGB int from getRGB and read back with alpha. Visibility is
 * stored as "true" or "false". Object settings go through the ObjectSetting converters held in a
 * static list that all instances share. The constructor fills in default colors from
 * DefaultColorProvider and default visibilities, and copy overlays this map on a fresh default
 * instance.
 */
package com.inet.pdfc.config;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.print.DefaultColorProvider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default Settings
 */
@JsonData
@PublicApi
public class DefaultSetting implements Settings {

  private Properties settings = new Properties();

  /**
   * Shared by all instances; getSetting and setSetting only accept names registered here and
   * otherwise throw IllegalArgumentException.
   */
  private static List<ObjectSetting<?>> OBJECT_SETTINGS = new ArrayList<>();

  /**
   * Appends without checking for duplicates, so registering the same setting twice adds it twice.
   */
  static synchronized void addObjectSetting(ObjectSetting<?> objectSetting) {
    OBJECT_SETTINGS.add(objectSetting);
  }

  /**
   * Create new settings with default values.
   */
  public DefaultSetting() {
    DefaultColorProvider defaultColorProvider = new DefaultColorProvider();
    for (DiffGroup.GroupType groupType : DiffGroup.GroupType.valuesVisible()) {
      setMarkerColor(defaultColorProvider.getMarkerColor(groupType), groupType);
      setColor(defaultColorProvider.getOutlineColor(groupType), groupType);
    }
    for (Modification.ModificationType type : Modification.ModificationType.values()) {
      setMarkerColor(defaultColorProvider.getMarkerColor(type), type);
      setColor(defaultColorProvider.getOutlineColor(type), type);
    }
    setColor(java.awt.Color.blue, METAOPTION.ALLOUTLINEMARKER);

    // Order matters: all EXPORT entries are first disabled, then header, footer and comments are
    // switched back on; swapping these calls would leave every export disabled.
    setEnabled(false, EXPORT.values());
    setEnabled(true, EXPORT.HEADER, EXPORT.FOOTER, EXPORT.COMMENTS);
    setEnabled(true, DiffGroup.GroupType.valuesVisible());
    setEnabled(false, OPTION.values());

  }

  @Override
  public synchronized List<ObjectSetting<?>> getAllObjectSettingNames() {
    // Returns a snapshot, so callers iterate over it without seeing registrations made during the
    // loop.
    return new ArrayList<>(OBJECT_SETTINGS);
  }

  @Override
  public void setMarkerColor(@Nonnull java.awt.Color color, @Nonnull DiffGroup.GroupType content) {
    String key = SettingsControl.getKey(content, SettingsControl.PURPOSE.marker);
    // A null color removes the key, so the getter falls back to its default instead of reading a
    // stale value.
    if (color != null) {
      settings.put(key, java.lang.Integer.toString(color.getRGB()));
    } else {
      settings.remove(key);
    }
  }

  @Override
  public void setMarkerColor(Color color, @Nonnull Modification.ModificationType type) {
    String key = SettingsControl.getKey(type, SettingsControl.PURPOSE.marker);
    if (color != null) {
      settings.put(key, java.lang.Integer.toString(color.getRGB()));
    } else {
      settings.remove(key);
    }
  }

  @Override
  public void setColor(Color color, @Nonnull ColorSetting setting) {
    String key = SettingsControl.getKey(setting, SettingsControl.PURPOSE.color);
    if (color != null) {
      settings.put(key, java.lang.Integer.toString(color.getRGB()));
    } else {
      settings.remove(key);
    }
  }

  @Override
  public void setEnabled(boolean isVisible, @Nonnull VisibilitySetting... visibles) {
    for (VisibilitySetting visible : visibles) {
      settings.put(SettingsControl.getKey(visible, SettingsControl.PURPOSE.visibility), Boolean.toString(isVisible));
    }
  }

  @Override
  public boolean isEnabled(VisibilitySetting content) {
    // With no stored key the default is true unless the setting's type is "OPTION", e.g. an unset
    // EXPORT entry reads true and an unset OPTION entry reads false; the match ignores case.
    return settings.getProperty(SettingsControl.getKey(content, SettingsControl.PURPOSE.visibility),
        "" + !content.getTyp().equals("OPTION")).equalsIgnoreCase("true");
  }

  @Override
  @Nonnull
  public java.awt.Color getMarkerColor(@Nonnull DiffGroup.GroupType content) {
    // A missing key yields "0", which with alpha enabled is fully transparent black rather than
    // null.
    return new java.awt.Color(
        java.lang.Integer
            .parseInt(settings.getProperty(SettingsControl.getKey(content, SettingsControl.PURPOSE.marker), "0")),
        true);
  }

  @Override
  @Nonnull
  public java.awt.Color getMarkerColor(@Nonnull Modification.ModificationType type) {
    return new java.awt.Color(
        java.lang.Integer.parseInt(settings.getProperty(SettingsControl.getKey(type, SettingsControl.PURPOSE.marker), "0")), true);
  }

  @Override
  public java.awt.Color getColor(@Nonnull ColorSetting colorSetting) {
    // -1 marks a missing key, and getColor then returns null.
    final int rgba = java.lang.Integer
        .parseInt(settings.getProperty(SettingsControl.getKey(colorSetting, SettingsControl.PURPOSE.color), "-1"));
    return rgba == -1 ? null : new java.awt.Color(rgba, true);
  }

  @Override
  @Nullable
  public Object getSetting(String setting) {
    for (final ObjectSetting<?> objectSetting : getAllObjectSettingNames()) {
      if (objectSetting.name().equalsIgnoreCase(setting)) {
        final String key = SettingsControl.getKey(objectSetting, SettingsControl.PURPOSE.object);
        String value = settings.getProperty(key);
        // Falls back to the older key made of type plus name and moves a found value to the new
        // key, so a read can change the map.
        if (value == null) { // removes old not longer used old keys
          String legacyKey = objectSetting.getTyp() + objectSetting.name();
          value = settings.getProperty(legacyKey);
          if (value != null) {
            settings.remove(legacyKey);
            settings.setProperty(key, value);
          }
        }

        // value may still be null here and is handed to the converter as is.
        return objectSetting.getObject(value);
      }
    }
    throw new IllegalArgumentException("Missing Plugins or invalid Setting");
  }

  @Override
  public void setSetting(@Nullable Object value, String setting) {

    final List<ObjectSetting<?>> allObjectSettingNames = getAllObjectSettingNames();
    for (final ObjectSetting<?> objectSetting : allObjectSettingNames) {
      try {
        @SuppressWarnings("unchecked")
		final ObjectSetting<Object> set = (ObjectSetting<Object>)objectSetting;
        if (objectSetting.name().equalsIgnoreCase(setting)) {
          final String key = SettingsControl.getKey(objectSetting, SettingsControl.PURPOSE.object);
          if (value == null) {
            // Both the legacy and the new key are removed, so getSetting cannot migrate the legacy
            // value back on a later read.
            settings.remove(objectSetting.getTyp() + objectSetting.name());
            settings.remove(key);
          } else {
            // getAsString can throw ClassCastException for a value of the wrong type, which is
            // rethrown as IllegalArgumentException.
            settings.put(key, set.getAsString(value));
          }
          return;
        }
      } catch (ClassCastException ex) {
        throw new IllegalArgumentException(ex.getMessage());
      }
    }
    throw new IllegalArgumentException("Missing Plugins or invalid Setting. Current setting = " + setting);
  }

  @Override
  @Nonnull
  public Settings copy() {
    // Starting from defaults means a key removed here, such as a cleared marker color, comes back
    // with its default value in the copy.
    final DefaultSetting setting = new DefaultSetting();
    setting.settings.putAll(settings);
    return setting;
  }

  @Override
  @Nonnull
  public java.awt.Color getOutlineColor(DiffGroup.GroupType content) {
    // Outline colors read the same color-purpose key that setColor writes.
    return getColor(content);
  }

  @Override
  @Nonnull
  public java.awt.Color getOutlineColor(Modification.ModificationType type) {
    return getColor(type);
  }

  /**
   * get all properties
   * 
   * @return all set properties, is never null
   */
  Properties getSettings() {
    // Returns the live map, so changes made through it change this instance.
    return settings;
  }
}
