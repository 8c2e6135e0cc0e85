/*
 * Runs tests against an in-memory LDAPS directory that starts once for the class. Its certificate
 * comes from a fresh keytool key pair, which serves as both the server key store and the JVM trust
 * store. Host and port-plus-base then go out through system properties for contactLdap to read.
 * The tests drive contactLdap, JNDISSLAuthenticator and JNDISSLAuthenticatorImp against that
 * server. An access-log handler keeps the set of open connection ids, which leftOpen uses to catch
 * connections a call leaves open. printed captures System.out so the formatted search output can
 * be checked.
 */
package fentebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.AuthenticationException;
import javax.naming.directory.SearchControls;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the library against the UnboundID in-memory directory server over LDAPS on localhost,
 * loaded with example/directory.ldif. The code finds it only through its own system properties.
 */
class DirectoryTest {
  /**
   * The directory's naming context; it is also appended to the port string, so the library
   * receives the base inside its port argument.
   */
  static final String BASE = "dc=dir,dc=example,dc=com";
  static final String HOST = "ldaps://localhost";
  /**
   * The backslashes survive as "\<" and "\>" in the DN, since LDAP DN syntax requires '<' and '>'
   * to be escaped.
   */
  static final String APP_DN = "uid=\\<APP_CUID\\>,ou=people," + BASE;
  static InMemoryDirectoryServer server;
  /**
   * Holds "listenPort/base", for example "40123/dc=dir,dc=example,dc=com", so HOST + ":" + port
   * gives a full LDAPS URL.
   */
  static String port;
  /**
   * A concurrent set, because the access-log handler writes from server threads while test threads
   * read it.
   */
  static final Set<String> openConnections = ConcurrentHashMap.newKeySet();
  /**
   * Group 1 matches only for DISCONNECT, and group 2 is the connection id: "] CONNECT conn=7" adds
   * "7", and "] DISCONNECT conn=7" removes it.
   */
  static final Pattern CONNECTION_LOG = Pattern.compile("] (DIS)?CONNECT conn=(\\d+)");

  @BeforeAll
  static void startDirectory(@TempDir Path dir) throws Exception {
    String keyStore = dir.resolve("server.p12").toString();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
        "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
        .inheritIO().start();
    // A non-zero keytool exit fails setup before any store is used.
    assertEquals(0, keytool.waitFor());
    // Read once by the JDK, at the first TLS connection in this JVM.
    System.setProperty("javax.net.ssl.trustStore", keyStore);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

    // The same PKCS12 store provides the server's key; the null trust manager means the server's
    // TLS side is given none.
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", null), null);
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // Port 0 lets the OS pick a free port, which is read back after listening starts.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
        InetAddress.getLoopbackAddress(), 0, ssl.createSSLServerSocketFactory(), null));
    config.setAccessLogHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        Matcher m = CONNECTION_LOG.matcher(record.getMessage());
        // Log records that are not connect or disconnect events are ignored.
        if (!m.find()) {
          return;
        }
        if (m.group(1) == null) {
          openConnections.add(m.group(2));
        } else {
          openConnections.remove(m.group(2));
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    server = new InMemoryDirectoryServer(config);
    // True clears the directory before the LDIF entries are added.
    server.importFromLDIF(true, "example/directory.ldif");
    server.startListening();
    // The listen port is known only after startListening, so this must follow it.
    port = server.getListenPort() + "/" + BASE;
    // Read once, when contactLdap loads.
    System.setProperty("INT_AUTH_HOST", HOST);
    System.setProperty("INT_AUTH_PORT", port);
  }

  @AfterAll
  static void stopDirectory() {
    // True also closes client connections that are still open.
    server.shutDown(true);
  }

  /**
   * Connects with a null bind DN and password, the setup that the search and authenticate tests
   * share.
   */
  static JNDISSLAuthenticator connected() throws Exception {
    JNDISSLAuthenticator jsa = new JNDISSLAuthenticator(HOST, port, null, null);
    jsa.LDAPConnect();
    return jsa;
  }

  /**
   * The autoflushing buffer replaces System.out only during the call, and finally restores it even
   * when the call throws.
   */
  static String printed(Executable call) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      call.execute();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  /** The directory connections that the call opened and that are still open up to two seconds later. */
  static Set<String> leftOpen(Executable call) throws Throwable {
    // The snapshot excludes connections that were already open, so only ones this call opened are
    // reported.
    Set<String> before = Set.copyOf(openConnections);
    call.execute();
    Set<String> left = new HashSet<>();
    // Polls up to 40 times at 50 ms (about two seconds), because a DISCONNECT record can be logged
    // after the call returns.
    for (int wait = 0; wait < 40; wait++) {
      left = new HashSet<>(openConnections);
      left.removeAll(before);
      if (left.isEmpty()) {
        break;
      }
      Thread.sleep(50);
    }
    return left;
  }

  /**
   * assertThrows also accepts subclasses, so passing Exception.class checks only the message text.
   */
  static void assertThrowsWith(Class<? extends Exception> type, String message, Executable call) {
    assertEquals(message, assertThrows(type, call).getMessage());
  }

  @Test
  void authenticatesUserInOneCall() {
    assertTrue(new contactLdap().authenticateUser("alice", "alice-secret"));
    assertTrue(new contactLdap("<APP_CUID>", "<APP_PASSWORD>", "bob", "bob-secret", BASE).getLdapresults());
  }

  @Test
  void authenticateUserIsFalseOnAnyFailure() throws Throwable {
    // Besides returning false, a wrong password must leave no directory connection open.
    assertEquals(Set.of(), leftOpen(() -> assertFalse(new contactLdap().authenticateUser("alice", "bob-secret"))));
    assertFalse(new contactLdap().authenticateUser("nobody", "alice-secret"));
    assertFalse(new contactLdap().authenticateUser("alice", ""));
    assertFalse(new contactLdap("<APP_CUID>", "wrong", "bob", "bob-secret", BASE).getLdapresults());
  }

  @Test
  void connectsAndDisconnects() throws Exception {
    JNDISSLAuthenticator jsa = new JNDISSLAuthenticator(HOST, port, APP_DN, "<APP_PASSWORD>");
    jsa.LDAPConnect();
    assertEquals("Alice", jsa.getAuthContext().getAttributes("uid=alice,ou=people").get("cn").get());
    jsa.LDAPDisconnect();
    // Disconnecting an authenticator that never connected must not throw.
    new JNDISSLAuthenticator().LDAPDisconnect();
    assertThrows(AuthenticationException.class,
        () -> new JNDISSLAuthenticator(HOST, port, APP_DN, "wrong").LDAPConnect());
  }

  @Test
  void choosesTheUrl() throws Exception {
    String url = HOST + ":" + port;
    assertEquals(url, new JNDISSLAuthenticator(HOST, port, null, null).SSLURL);
    // A host that already holds the whole URL works with a null port.
    JNDISSLAuthenticator hostAlone = new JNDISSLAuthenticator(url, null, null, null);
    hostAlone.LDAPConnect();
    assertEquals("uid=bob,ou=people", hostAlone.searchDN("bob"));
    String fallback = "ldaps://ldap.directory.example:1636/dc=dir,dc=example,dc=com";
    assertEquals(fallback, new JNDISSLAuthenticator(null, null, null, null).SSLURL);
    assertEquals(fallback, new JNDISSLAuthenticator().SSLURL);
    // The system property overrides the constructor's host and port. The host given below uses the
    // reserved .invalid domain, so a successful search proves the override was used. finally
    // clears it so other tests see the fallback again.
    System.setProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL", url);
    try {
      JNDISSLAuthenticator jsa = new JNDISSLAuthenticator("ldaps://nowhere.invalid", "1", null, null);
      jsa.LDAPConnect();
      assertEquals("uid=bob,ou=people", jsa.searchDN("bob"));
      assertEquals(url, new JNDISSLAuthenticator().SSLURL);
    } finally {
      System.clearProperty("com.qwest.jndissl.JNDISSLAuthenticator.SSLURL");
    }
  }

  @Test
  void findsUserDn() throws Exception {
    assertEquals("uid=alice,ou=people", connected().searchDN("alice"));
    // No password is needed here: getDN only returns the DN found by search, relative to the base.
    JNDISSLAuthenticatorImp imp = new JNDISSLAuthenticatorImp("bob", null);
    imp.setJNDISSLAuthenticator(HOST, port, null, null);
    imp.LDAPConnect();
    assertEquals("uid=bob,ou=people", imp.getDN());
    imp.LDAPDisconnect();
  }

  @Test
  void searchDnRejectsUnknownEmptyAndUnconnected() throws Exception {
    JNDISSLAuthenticator jsa = connected();
    assertThrows(LDAPAuthenticationUserNotFoundException.class, () -> jsa.searchDN("nobody"));
    assertThrows(LDAPAuthenticationInvalidParameterException.class, () -> jsa.searchDN(""));
    assertThrowsWith(Exception.class, "No secure server available.", () -> new JNDISSLAuthenticator().searchDN("alice"));
  }

  @Test
  void checksPassword() throws Exception {
    // authenticate needs the full DN, which is searchDN's relative result plus BASE.
    assertTrue(connected().authenticate("alice-secret", "uid=alice,ou=people," + BASE));
    JNDISSLAuthenticatorImp imp = new JNDISSLAuthenticatorImp("alice", "alice-secret");
    imp.setBaseDN(BASE);
    imp.setJNDISSLAuthenticator(HOST, port, null, null);
    imp.LDAPConnect();
    imp.LDAPauthenticate();
    assertEquals("Alice", imp.getSecureContext().getAttributes("uid=alice,ou=people").get("cn").get());
  }

  @Test
  void authenticateRejectsWrongEmptyAndUnconnected() throws Exception {
    JNDISSLAuthenticator jsa = connected();
    String dn = "uid=alice,ou=people," + BASE;
    assertThrows(LDAPAuthenticationUserNotAuthorizedException.class, () -> jsa.authenticate("bob-secret", dn));
    // With both arguments empty, the DN check runs first and gives its message.
    assertThrowsWith(LDAPAuthenticationInvalidParameterException.class, "No dn supplied.", () -> jsa.authenticate("", ""));
    assertThrowsWith(LDAPAuthenticationInvalidParameterException.class, "No password supplied.", () -> jsa.authenticate("", dn));
    assertThrowsWith(Exception.class, "No secure server available.", () -> new JNDISSLAuthenticator().authenticate("alice-secret", dn));
  }

  @Test
  void printsSearchResults() throws Throwable {
    JNDISSLAuthenticator jsa = connected();
    SearchControls sc = new SearchControls();
    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // The empty name searches from the context's base, so the subtree scope reaches the user
    // entries.
    String out = printed(() -> jsa.formatResults(jsa.getAuthContext().search("", "uid=alice", sc)));
    assertTrue(out.contains("SEARCH RESULT:uid=alice,ou=people"), out);
    assertTrue(out.contains("ATTRIBUTE :cn"), out);
    assertTrue(out.contains("= Alice"), out);
    assertTrue(out.contains("Search returned 1 results"), out);
    // A null attribute set prints a fixed line; trim drops the line ending.
    assertEquals("This result has no attributes", printed(() -> jsa.formatAttributes(null)).trim());
  }
}
