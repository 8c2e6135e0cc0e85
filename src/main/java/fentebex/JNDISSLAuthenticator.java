/*
 * Wraps JNDI LDAP over SSL. The constructors build secureEnv with the provider URL, the ssl
 * protocol, the socket factory and, optionally, simple-bind credentials, and LDAPConnect then
 * opens authCtx from it. searchDN and authenticate both need authCtx open and throw otherwise.
 * searchDN returns the first entry whose uid matches, named relative to the search base.
 * authenticate proves a password by binding as the given DN on a separate connection built from
 * authCtx's environment. formatResults and formatAttributes print search results and their
 * attribute values to standard output.
 */
package fentebex;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class JNDISSLAuthenticator implements JNDISSLAuthenticatorIF 	{
  // PERFORMS THE FOLLOWING FUNCTIONS:
  // 1. Connects to SSL server for LDAP authentication 
  // 2. Searches for a DN associated with the user id 
  // 3. Authenticates that DN/userid account against the LDAP directory
  
  static String RUNTIMESSLPROVIDER = System.getProperty("RUNTIMESSLPROVIDER", "javax.net.ssl.SSLSocketFactory");
  
  protected DirContext ctx = null;
  /**
   * Set by LDAPConnect and null until then, which makes searchDN and authenticate throw before
   * doing any directory work.
   */
  protected DirContext authCtx = null;
  protected Name currName;
  protected NameParser parser;
  protected NameParser authParser;

  protected String SSLURL = null;        //SSL URL to the secured host
  protected String UnsecureURL = null;   //URL to the unsecured host
  protected Properties env = null;
  /**
   * Connection settings filled by the constructors and read only when LDAPConnect opens authCtx.
   */
  protected Properties secureEnv = null;


  // Constructor for Secure LDAP connections
  public JNDISSLAuthenticator( String sslHost, String sslPort, String appCuid, String appPW) throws Exception  {
    if( sslHost == null && sslPort == null ) {
      SSLURL = "ldaps://ldap.directory.example:1636/dc=dir,dc=example,dc=com";
    }
    else if( sslPort != null )  {
      SSLURL = sslHost + ":" + sslPort;
    }
    else  {
      SSLURL = sslHost;
    }

    // When this system property is set, it replaces whichever URL was chosen above.
    if (System.getProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL") != null ) {
        SSLURL = System.getProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL");
    }

    secureEnv = new Properties( System.getProperties() );
    
    secureEnv.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
    secureEnv.put( Context.PROVIDER_URL, SSLURL );
    secureEnv.put( Context.SECURITY_PROTOCOL, "ssl" );
    // The socket factory class comes from the RUNTIMESSLPROVIDER system property and defaults to
    // the JDK's SSLSocketFactory.
    secureEnv.put("java.naming.ldap.factory.socket", RUNTIMESSLPROVIDER);

    // Credentials are added only when both are given; otherwise no bind principal is put here.
    if ( appCuid != null && appPW != null ) {
        secureEnv.put( Context.SECURITY_AUTHENTICATION, "simple" );
        secureEnv.put( Context.SECURITY_PRINCIPAL, appCuid );
        secureEnv.put( Context.SECURITY_CREDENTIALS, appPW );
    }
  }
  
  // Constructor for Secure LDAP connections
  public JNDISSLAuthenticator() throws Exception  {
    // Gives the same settings as the four-argument constructor called with no host, no port and no
    // application credentials.
    SSLURL = "ldaps://ldap.directory.example:1636/dc=dir,dc=example,dc=com";
    

    if (System.getProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL") != null ) {
        SSLURL = System.getProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL");
    }
		

    secureEnv = new Properties( System.getProperties() );
    
    secureEnv.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
    secureEnv.put( Context.PROVIDER_URL, SSLURL );
    secureEnv.put( Context.SECURITY_PROTOCOL, "ssl" );
    secureEnv.put("java.naming.ldap.factory.socket", RUNTIMESSLPROVIDER);
    
  }

  public void LDAPConnect() throws Exception  {
    // Creating the context opens the connection with secureEnv; referrals are then followed, so
    // searches can reach entries the directory points to elsewhere.
    authCtx = new InitialDirContext( secureEnv );
		authCtx.addToEnvironment(Context.REFERRAL, "follow");
    authParser = authCtx.getNameParser( "" );
  }
  
  // Return other environment for use by another class
  public DirContext getAuthContext() {
	return authCtx;
  }

  /**
   * A null or failing context is swallowed by the catch, so this can be called even after a failed
   * connect.
   */
  public void LDAPDisconnect() {
    try {
      authCtx.close();
    }
    catch( Exception ce )
    {
    	// Errors while closing the connection are ignored
    }
  }

  /**
   * Returns true only on success; every failed check or bind is thrown instead, so callers never
   * receive false.
   */
  public boolean authenticate( String password, String dn ) throws Exception  {
    if( dn == null || dn.length() <= 0 )
      throw new LDAPAuthenticationInvalidParameterException( "No dn supplied." );
      
    if( password == null || password.length() <= 0 )
      throw new LDAPAuthenticationInvalidParameterException( "No password supplied." );

    if( authCtx == null )
      throw new Exception( "No secure server available." );

    try 
    {
      DirContext userCtx = null;
      try 
      {
      	// Bind with the user's credentials on a new connection; a failed bind raises AuthenticationException
      	Hashtable<Object, Object> userEnv = new Hashtable<Object, Object>( authCtx.getEnvironment() );
      	// Copying authCtx's environment keeps the URL, SSL and socket settings, while these three
      	// puts replace any application credentials with the user's.
      	userEnv.put( Context.SECURITY_AUTHENTICATION, "simple" );
      	userEnv.put( Context.SECURITY_PRINCIPAL, dn );
      	userEnv.put( Context.SECURITY_CREDENTIALS, password );
      	// Creating the context performs the bind; the context is kept only so that it can be
      	// closed.
      	userCtx = new InitialDirContext( userEnv );
      }
      catch (AuthenticationException ae) {
        // A wrong DN or password surfaces here as the not-authorized exception; other naming
        // errors propagate unchanged.
        throw new LDAPAuthenticationUserNotAuthorizedException( dn + " is not authenticated." ); 
      }
      finally  {
    	// Close the user's connection regardless of authentication
        if( userCtx != null ) {
          try {
            userCtx.close();
          }
          catch( NamingException ne ) {
            // Errors while closing the connection are ignored
          }
        }
      }
    }
    catch( NotContextException ce ) 
    {
      throw new LDAPAuthenticationUserNotAuthorizedException( ce.getMessage() + "\nThis authentication is not supported by this directory." );
    }

    return true;
  }
  
  public String searchDN( String uid )  throws Exception {
    String returnDN = "";
    
    if( uid == null || uid.length() <= 0 )
      throw new LDAPAuthenticationInvalidParameterException( "No uid supplied." );

    if( authCtx == null )
      throw new Exception( "No secure server available." );

    SearchControls sc = new SearchControls();
    // Subtree scope searches everything below the base in the provider URL, not just its direct
    // children.
    sc.setSearchScope( SearchControls.SUBTREE_SCOPE );
     
    // The uid is passed as a filter argument so JNDI escapes it
    String searchFilter = "uid={0}";

    try 
    {
    	NamingEnumeration results = authCtx.search( "", searchFilter, new Object[] { uid }, sc );
    	// Only the first match is used; further entries with the same uid are ignored.
    	if( results.hasMore() ) {
        SearchResult sr = (SearchResult)results.next();
        // The name is relative to the search base, for example "uid=jdoe" without the base, so
        // callers must append the base DN themselves.
        sr.setRelative(true);
        returnDN = sr.getName();
        results.close();
    	}
      else {
        throw new LDAPAuthenticationUserNotFoundException( uid + " was not found in LDAP." ); 
      }
    }
    catch( NotContextException ce ) {
    	throw new LDAPAuthenticationUserNotAuthorizedException( ce.getMessage() + "\nThis authentication is not supported by this directory." );
    }

    return returnDN;
  }
  
	/**
	 * Consumes the enumeration. A naming error partway through is printed and ends the loop, so
	 * the count line is then not printed.
	 */
	public void formatResults(NamingEnumeration results)	throws Exception {
		// iterate through search results
		int count = 0;
		try {
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				System.out.println("SEARCH RESULT:" + sr.getName());
				formatAttributes(sr.getAttributes());
				System.out.println("====================================================");
				count++;
			}
			System.out.println("Search returned "+ count + " results");
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null attribute set prints one notice; otherwise each attribute ID is printed, followed by
	 * its values, one per line.
	 */
	public void formatAttributes(Attributes attrs) throws Exception {
		if (attrs == null) {
			System.out.println("This result has no attributes");
		} else {
			try {
				for (NamingEnumeration atts = attrs.getAll(); atts.hasMore();) {
					Attribute attrib = (Attribute) atts.next();
					System.out.println("ATTRIBUTE :" + attrib.getID());
					for (NamingEnumeration e = attrib.getAll(); e.hasMore();) {
						System.out.println("\t\t        = " + e.next());
					}
				}
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
	}
}
