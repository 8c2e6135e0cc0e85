package fentebex;

/*
 * Thrown when a user's DN is not found. 
 */
public class LDAPAuthenticationUserNotFoundException extends Exception {

  /**
   * With no argument, getMessage returns null.
   */
  public LDAPAuthenticationUserNotFoundException()	{
  }

  public LDAPAuthenticationUserNotFoundException( String msg ) {
      super(msg);
  }

}
