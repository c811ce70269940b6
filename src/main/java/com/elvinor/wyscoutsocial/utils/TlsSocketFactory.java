/*
 * SSLSocketFactory that passes every call to the default TLS context's factory. It restricts each
 * SSL socket that factory creates to the TLSv1.1 and TLSv1.2 protocols.
 */
package com.elvinor.wyscoutsocial.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;


    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source.
        ctx.init(null, null, null);
        delegate = ctx.getSocketFactory();

    }

    private Socket enableTls(Socket s) {
        // Non-SSL sockets and null pass through unchanged. setEnabledProtocols throws
        // IllegalArgumentException if the platform does not support a listed protocol.
        if (s != null && s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket. With autoClose set, closing the TLS socket
        // also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }
}
