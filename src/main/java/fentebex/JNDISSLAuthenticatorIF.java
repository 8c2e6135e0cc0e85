package fentebex;

import javax.naming.directory.DirContext;

/**
 * Contract for the secure LDAP connector. LDAPConnect must come before getAuthContext and
 * authenticate.
 */
public interface JNDISSLAuthenticatorIF   {  
  
  public void LDAPConnect() throws Exception;
  
	// Return the secure LDAP environment for further secure LDAP connections
  public DirContext getAuthContext();

  public void LDAPDisconnect();

  // Authenticate the DN and password
  public boolean authenticate( String password, String dn ) throws Exception;  
  
}
