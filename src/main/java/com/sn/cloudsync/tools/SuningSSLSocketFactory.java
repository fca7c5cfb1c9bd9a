/*
 * Supplies TLS sockets for commons-httpclient connections and checks each one against the
 * requested host name before returning it. All four createSocket variants share one SSLContext,
 * which is built on first use. Every socket they produce goes through checkHost, which closes the
 * socket and rethrows when the certificate doesn't match the host.
 */
package com.sn.cloudsync.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class SuningSSLSocketFactory implements SecureProtocolSocketFactory {
    /**
     * Kept after the first successful creation; if creation fails the field stays null, so the
     * next call tries again.
     */
    private SSLContext sslContext = null;

    private SSLContext createSSLContext() {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("SSL");
            //使用系统默认的TrustManager校验服务器证书
            ctx.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            GlobalTool.printLogE(e.toString());
        } catch (KeyManagementException e) {
            GlobalTool.printLogE(e.toString());
        }
        return ctx;
    }

    private SSLContext getSSLContext() {
        if (this.sslContext == null) {
            this.sslContext = createSSLContext();
        }
        return this.sslContext;
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException {
        // The plain factory call connects at once, with no timeout control.
        return checkHost(getSSLContext().getSocketFactory().createSocket(host, port), host);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort) throws IOException {
        return checkHost(getSSLContext().getSocketFactory().createSocket(host, port,
                clientHost, clientPort), host);
    }

    /**
     * 连接超时为0时直接创建socket，否则绑定本地地址后按超时连接
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort, HttpConnectionParams params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }

        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();

        if (timeout == 0) {
            return checkHost(socketfactory.createSocket(host, port, clientHost, clientPort), host);
        } else {
            Socket socket = socketfactory.createSocket();

            InetSocketAddress localaddr = new InetSocketAddress(clientHost, clientPort);
            InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
            // Binding before connecting makes the connection leave from clientHost:clientPort;
            // connect then waits at most timeout milliseconds.
            socket.bind(localaddr);
            socket.connect(remoteaddr, timeout);
            return checkHost(socket, host);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return checkHost(getSSLContext().getSocketFactory().createSocket(socket, host,
                port, autoClose), host);
    }

    /**
     * The handshake's certificate must be the host's, as an https client checks it; else the socket is
     * closed and the connection fails.
     */
    private static Socket checkHost(Socket socket, String host) throws IOException {
        try {
            // A mismatch throws SSLException, which is an IOException, so the catch below handles
            // it.
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
