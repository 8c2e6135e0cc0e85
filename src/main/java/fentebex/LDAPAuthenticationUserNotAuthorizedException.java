package fentebex;

/*
 * Thrown when the user is not validated. 
 */
public class LDAPAuthenticationUserNotAuthorizedException extends Exception 	{

  /**
   * With no argument, getMessage returns null.
   */
  public LDAPAuthenticationUserNotAuthorizedException()	{
  }

  public LDAPAuthenticationUserNotAuthorizedException( String msg ) {
      super( msg );
  }

}
