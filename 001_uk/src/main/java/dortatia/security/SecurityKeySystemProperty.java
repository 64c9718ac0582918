/*
 * Wraps a system property name as a key whose match string is the name, a colon and the property's
 * value, read again at every call and empty when the property is unset; createSecurityTokenList
 * adds user.name and os.name.
 */
package dortatia.security;

import java.util.Vector;

/**
 * token key representing a system property
 *
 */
public class SecurityKeySystemProperty implements SecurityKey
{
  String propertyName;

  protected SecurityKeySystemProperty(String propertyName) {
    this.propertyName = propertyName;
  }

  public String matchString()
  {
    return propertyName + ":" + System.getProperty(propertyName, "");
  }

  protected final static void createSecurityTokenList(Vector<SecurityKey> list) {
    list.add(new SecurityKeySystemProperty("user.name"));
    list.add(new SecurityKeySystemProperty("os.name"));
  }
}
