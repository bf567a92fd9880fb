package org.xx.armory.config;

import java.util.Properties;

import org.xx.armory.commons.NameObjectBag;

/**
 * Generic properties container.
 *
 */
public class PropertiesSection extends NameObjectBag
{
  /**
   * Set property value by name.
   *
   * @param name   the name of the property, must not be blank.
   * @param value  the the property value, may be <code>null</code>.
   */
  public final void setProperty(String name, String value) {
    // Storage and lookup are delegated to NameObjectBag.
    super.putString(name, value);
  }

  /**
   * Get property by name.
   *
   * @param name  the name of the property, must not be blank.
   * @return the property value, or <code>null</code>.
   */
  public final String getProperty(String name) {
    return super.getString(name);
  }

  /**
   * Get all properties.
   */
  public final Properties properties() {
    // A new Properties is filled on each call, so changes made to the returned object do not reach
    // this section.
    Properties p = new Properties();
    super.map().forEach(p::setProperty);
    return p;
  }
}
