package fentebex;

/*
 * Thrown when a required parameter is missing or empty. 
 */
public class LDAPAuthenticationInvalidParameterException extends Exception	{

    
  /**
   * With no argument, getMessage returns null.
   */
  public LDAPAuthenticationInvalidParameterException() {
    }

  public LDAPAuthenticationInvalidParameterException( String msg ) {
      super(msg);
  }

}
