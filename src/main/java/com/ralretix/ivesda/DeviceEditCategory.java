/*
 * Holds one edit category's display name and the config string that its panel displays.
 */
package com.ralretix.ivesda;

public class DeviceEditCategory
{
  protected String m_Name;
  protected String m_Config;

  public DeviceEditCategory(String Name, String Config)
  {
    m_Name = Name;
    m_Config = Config;
  }

  public String getName(){return m_Name;}
  public String getConfig(){return m_Config;}
}
