/*
 * Holds a user id, password and base DN and drives a JNDISSLAuthenticator with them. One of the
 * setJNDISSLAuthenticator overloads must run before the connect, search or authenticate calls,
 * since each of those goes through jsa. LDAPauthenticate looks up the relative DN for the current
 * user id, appends the base DN, binds with the stored password, and then keeps the authenticator's
 * open context for later callers.
 */
package fentebex;

import javax.naming.directory.DirContext;

public class JNDISSLAuthenticatorImp 	{

  /**
   * Replaced on each setJNDISSLAuthenticator call; the previous instance is not closed here, so
   * disconnect it first.
   */
  private JNDISSLAuthenticator jsa = null;
  protected DirContext mySecureContext = null;

  private String myCuid = null;
  private String myPw = null;
  private String myBaseDN = null;


  public JNDISSLAuthenticatorImp( String user, String pw ) throws Exception {
     setCuid(user);
     setPw(pw);
  }

  public void setJNDISSLAuthenticator( ) throws  Exception {
      try {
          // Run with the default URL or the system property override
          jsa = new JNDISSLAuthenticator();
      }
      catch( Exception ce ) {
          throw ce;
      }
  }

  public void setJNDISSLAuthenticator( String sslHost, String sslPort, String appCuid, String appPW) throws  Exception {
      try {
          jsa = new JNDISSLAuthenticator(  sslHost, sslPort, appCuid, appPW);
      }
      catch( Exception ce ) {
            throw ce;
      }
  }


  private JNDISSLAuthenticator getJNDISSLAuthenticator()  {
     return jsa;
  }

  public void setCuid( String cuid )  {
     myCuid = cuid;
  }

  public String getCuid()  {
     return myCuid;
  }

  public void setPw( String pw ) {
     myPw = pw;
  }

  public String getPw() {
     return myPw;
  }

  public void setBaseDN( String baseDN ) {
     myBaseDN = baseDN;
  }

  public String getBaseDN() {
     return myBaseDN;
  }
  
  public String getDN() throws Exception {
      return getJNDISSLAuthenticator().searchDN( getCuid() );
  }

  public void LDAPDisconnect() {
      getJNDISSLAuthenticator().LDAPDisconnect();
  }

  public void LDAPConnect() throws  Exception {
      getJNDISSLAuthenticator().LDAPConnect();
  }

  // Authenticate the DN and password
  public void LDAPauthenticate( ) throws  Exception {
      // Relative name plus "," plus the base DN, so "uid=jdoe" and "dc=dir,dc=example,dc=com" give
      // "uid=jdoe,dc=dir,dc=example,dc=com".
      getJNDISSLAuthenticator().authenticate( getPw(), getDN() + "," + getBaseDN() );
      // Reached only if authenticate did not throw. The stored context is the authenticator's own
      // connection, not the user's bind, which authenticate has already closed.
      setSecureContext ( getJNDISSLAuthenticator().getAuthContext()  );
  }

  private void setSecureContext( DirContext mySC )  {
      mySecureContext = mySC;
  }
  
  // Return the secure LDAP environment for further secure LDAP connections
  public DirContext getSecureContext()  {
      return mySecureContext;
  }

  
}
