/*
 * Checks a login over LDAPS through JNDISSLAuthenticatorImp in a fixed order. It first connects
 * without credentials to find the application account's DN. It then reconnects bound as that
 * account, switches the stored id and password to the end user's, and authenticates the user. Any
 * exception is printed and turned into false.
 */
package fentebex;

public class contactLdap {
  static String INT_AUTH_HOST = System.getProperty("INT_AUTH_HOST", "ldaps://ldap.directory.example");
  /**
   * The default port value carries the base path, so the constructor's colon join yields a
   * complete URL with port and base DN.
   */
  static String INT_AUTH_PORT = System.getProperty("INT_AUTH_PORT", "1636/dc=dir,dc=example,dc=com");

  private String appuser = null;
  private String apppw = null;
  private String user = null;
  private String pw = null;
  private String baseDN =  null;
    
  private JNDISSLAuthenticatorImp myRunner = null; 
 
  public contactLdap() {
  } 

  public contactLdap(String myappUser, String myappPw, String myUser, String myPw, String myBaseDN) {
      user = myUser;
      pw = myPw;
      appuser = myappUser;
      apppw = myappPw;
      baseDN = myBaseDN;

      System.out.println("Ldap Authenticator Running for user: " + user);
  }

public boolean getLdapresults() {

      try 	{
	  // Run LDAP Look Up
          myRunner = new JNDISSLAuthenticatorImp( appuser, apppw);

          myRunner.setBaseDN(baseDN); 

          System.out.println( "Set secure host and port " );

          // Null credentials leave this first connection without a bind principal.
          myRunner.setJNDISSLAuthenticator( INT_AUTH_HOST, INT_AUTH_PORT, null, null ); 

	  // Connect anonymously to get DN
          myRunner.LDAPConnect();
          System.out.println("Connected Anon... ");
  
          // Searches for appuser, the id given to the runner's constructor, not yet the end user.
          String myDN = myRunner.getDN();
          myRunner.LDAPDisconnect();

	  // Connect with the application credentials
          myRunner.setJNDISSLAuthenticator( INT_AUTH_HOST, INT_AUTH_PORT, myDN + "," + baseDN, apppw);
          // The bind principal is the application account's full DN, paired with apppw.
          myRunner.LDAPConnect();
          System.out.println("Connected with credentials ... ");

	  // Reset the password as the user and CUID
          myRunner.setPw(pw);
          // From here getDN searches for the end user, over the connection bound as the
          // application account.
          myRunner.setCuid(user);

	  //  Authenticate
          myRunner.LDAPauthenticate();
		
          myRunner.LDAPDisconnect();
          System.out.println("Disconnected... ");
          
	  return true;  
      } 
      catch(Exception e) {
          System.out.println("inside exception... ");
          e.printStackTrace();
          myRunner.LDAPDisconnect();
	  return false;    
      }
}

    /**
     * Builds a fresh contactLdap on each call, so no state is shared between checks; the base DN
     * comes from the baseDN system property when it is set.
     */
    public boolean authenticateUser(String cuid, String password) {
   	String baseDN = System.getProperty("baseDN", "dc=dir,dc=example,dc=com");
	String appcuid = "<APP_CUID>";
  	String apppw = "<APP_PASSWORD>";
	contactLdap myLdap = new contactLdap(appcuid, apppw, cuid, password, baseDN);
        return myLdap.getLdapresults();
    }

}
