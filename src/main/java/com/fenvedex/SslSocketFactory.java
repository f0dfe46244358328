/*
 * Builds SSL server and client sockets from optional key-store and trust-store files named in a
 * Properties object. newInstance reads the paths and passwords, normalizes and checks each path,
 * and records them through setKeyStore and setTrustStore. Each socket call then builds a new
 * SSLContext, so the store files are opened and loaded again on every call. A store that is not
 * configured gives null managers, and SSLContext.init then takes defaults from the installed
 * security providers.
 */
package com.fenvedex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketFactory {

  private String keystorePath;
  private char[] keystorePassword;
  private String truststorePath;
  private char[] truststorePassword;

  /**
   * Returns null when neither path property is set. A path that fails isValidFile after
   * normalizing raises a RuntimeException that names the normalized path.
   */
  public static SslSocketFactory newInstance(Properties props) {
    String keystorePath = props.getProperty("com.fenvedex.ssl.keystore.path");
    String truststorePath = props.getProperty("com.fenvedex.ssl.truststore.path");
    if (keystorePath == null && truststorePath == null) return null;

    SslSocketFactory factory = new SslSocketFactory();
    if (keystorePath != null) {
      // A missing password property falls back to a fixed default rather than null, so setKeyStore
      // never receives null here.
      String keystorePassword = props.getProperty("com.fenvedex.ssl.keystore.password", "password");
      String path = DatabaseFileFilter.normalizePath(keystorePath);
      if (!DatabaseFileFilter.isValidFile(path)) throw new RuntimeException("Invalid keystore file '" + path + "'");

      factory.setKeyStore(path, keystorePassword);
    }
    if (truststorePath != null) {
      String truststorePassword = props.getProperty("com.fenvedex.ssl.truststore.password", "password");
      String path = DatabaseFileFilter.normalizePath(truststorePath);
      if (!DatabaseFileFilter.isValidFile(path)) throw new RuntimeException("Invalid truststore file '" + path + "'");

      factory.setTrustStore(path, truststorePassword);
    }

    return factory;
  }

  public void setKeyStore(String path, String password) {
    keystorePath = path;
    // Kept as a char array because KeyStore.load and KeyManagerFactory.init take char arrays; a
    // null password would throw at toCharArray.
    keystorePassword = password.toCharArray();
  }

  public void setTrustStore(String path, String password) {
    truststorePath = path;
    truststorePassword = password.toCharArray();
  }

  public ServerSocket createServerSocket(final int port, int backlog) throws IOException, GeneralSecurityException {
    // Both store files are read inside createSslContext, so missing or changed files surface as
    // exceptions from this call.
    final SSLContext sslContext = createSslContext();
    final ServerSocketFactory factory = sslContext.getServerSocketFactory();
    return factory.createServerSocket(port, backlog);
  }

  /**
   * SocketFactory.createSocket with a host and port connects at once, so connection failures are
   * thrown here.
   */
  public Socket createSocket2(String host, final int port) throws IOException, GeneralSecurityException {
    final SSLContext sslContext = createSslContext();
    return sslContext.getSocketFactory().createSocket(host, port);
  }

  private SSLContext createSslContext() throws IOException, GeneralSecurityException {
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(getKeyManagers(), getTrustManagers(), null);
    return sslContext;
  }

  private KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {
    // A null result makes SSLContext.init use the default key managers.
    if (keystorePath == null) return null;

    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

    InputStream input = new FileInputStream(keystorePath);
    try {
      // KeyStore.load also checks integrity with the password, so a wrong password fails here with
      // an IOException.
      keystore.load(input, keystorePassword);
    }
    finally {
      // Close errors are swallowed so they neither replace an exception from load nor fail a
      // successful load.
      try {
        input.close();
      }
      catch (IOException e) {
        //Ignored
      }
    }

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // The store password is also used to recover the keys, so each key entry must share that
    // password.
    keyManagerFactory.init(keystore, keystorePassword);

    return keyManagerFactory.getKeyManagers();
  }

  private TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
    if (truststorePath == null) return null;

    KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());

    InputStream input = new FileInputStream(truststorePath);
    try {
      truststore.load(input, truststorePassword);
    }
    finally {
      try {
        input.close();
      }
      catch (IOException e) {
        // Ignored
      }
    }

    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Unlike the key manager factory, this needs no password because only certificates are read.
    trustManagerFactory.init(truststore);

    return trustManagerFactory.getTrustManagers();
  }

}
