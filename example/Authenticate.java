import fentebex.contactLdap;

/** Authenticates UID PASSWORD with the library; exits 1 when the directory refuses them. */
public class Authenticate {
  public static void main(String[] args) {
    boolean result = new contactLdap().authenticateUser(args[0], args[1]);
    System.out.println(result);
    System.exit(result ? 0 : 1);
  }
}
