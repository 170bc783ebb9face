package com.renvovo.mobile.android.lib.net;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.util.Log;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.ServerConfiguration;
import com.renvovo.mobile.android.lib.application.ServerConfigurationManager;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.HttpRestException;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import java.security.cert.X509Certificate;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP web client that provides low-level requests. The client includes all the
 * common features required in the app such as verifying network availability
 * and supporting secured requests (SSL/HTTPS). It doesn't deal with the
 * specific Security Center REST api.
 * 
 */
public class WebClient {

    /**
     * Application-wide variable that allows trusting all SSL certs without
     * verifying with the CA. Once this is true, then
     * {@link #ALLOW_TRUST_SELF_SIGNED} becomes redundant.
     * 
     * The value is stored as a Boolean.
     */
    public static final String TRUST_ALL_CERTS = "com.renvovo.mobile.android.lib.net.WebClient.TRUST_ALL_CERTS";
    /**
     * Application-wide variable that allows trusting a self-signed certificate
     * whose thumbprint was saved in the server configuration. Treated as true
     * when not set.
     * 
     * The value is stored as a Boolean.
     */
    public static final String ALLOW_TRUST_SELF_SIGNED = "com.renvovo.mobile.android.lib.net.WebClient.ALLOW_TRUST_SELF_SIGNED";
    /**
     * Thumbprint of a self-signed certificate that is accepted without being
     * saved in the server configuration.
     * 
     * The value is stored as an Integer.
     */
    public static final String JUST_THIS_ONCE_THUMBPRINT = "com.renvovo.mobile.android.lib.net.WebClient.JUST_THIS_ONCE_THUMBPRINT";


    /**
     * The default connection timeout, in seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_SECONDS = 120;

    /**
     * Executes request command.
     */
    public static HttpResponse doRequest(RestCommand<?> cmd) throws RestException {
        Session session = cmd.getSession();
        if (session == null) {
            Resources res = SCMApplication.getContext().getResources();
            throw new HttpRestException(HttpStatus.SC_UNAUTHORIZED, res.getString(R.string.MessageUnableToRetrieveSession));
        }

        verifyConnectivity(session);
        return cmd.doSpecificRequest();
    }

    /**
     * Execute HTTP GET
     * 
     * @param cmd
     * @return the server's response
     * @throws RestException
     */
    public static HttpResponse doGet(RestCommand<?> cmd) throws RestException {
        HttpGet request;
        try {
            request = new HttpGet(cmd.getURL());
        } catch (Exception e) {
            Resources res = SCMApplication.getContext().getResources();
            throw new RestException(RestErrorCodes.INTERNAL_ERROR, res.getString(R.string.MessageServerNotFound));
        }
        return headAndExecute(request, cmd);
    }

    /**
     * Execute HTTP POST
     * 
     * @param cmd
     * @return the server's response
     * @throws RestException
     */
    public static HttpResponse doPost(RestCommand<?> cmd) throws RestException {
        HttpPost request;
        try {
            request = new HttpPost(cmd.getURL());
        } catch (Exception e) {
            Resources res = SCMApplication.getContext().getResources();
            throw new RestException(RestErrorCodes.INTERNAL_ERROR, res.getString(R.string.MessageServerNotFound));
        }

        try {
            String content = cmd.getHttpPostPayload();
            StringEntity tmp = new StringEntity(content, "UTF-8");
            tmp.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/xml"));
            request.setEntity(tmp);
        } catch (UnsupportedCharsetException e) {
            throw new RestException(e);
        }

        return headAndExecute(request, cmd);
    }

    /**
     * Adds the common headers and executes the request over HTTP or HTTPS,
     * retrying once, and turns failures into a RestException.
     * 
     * @param request
     * @return the server's response
     * @throws RestException
     */
    private static HttpResponse headAndExecute(HttpUriRequest request, RestCommand<?> cmd) throws RestException {
        Log.d("WebClient", "headAndExecute(" + request.getURI() + ")");

        int MAX_TRIES = 2;

        int requestTimeoutSecs = cmd.getRequestTimeout();
        request.addHeader("Authorization", cmd.getAuthorizationHeaderValue());
        request.addHeader("Accept", cmd.getAcceptHeaderValue());

        ServerConfiguration serverConfiguration = ServerConfigurationManager.getServerConfiguration(cmd.getSession().serverConfigName);
        boolean useHttps = serverConfiguration != null ? serverConfiguration.useHTTPS : false;

        int countAttempts = 0;
        Exception lastException = null;
        while (countAttempts < MAX_TRIES) {
            countAttempts++;
            try {
                if (useHttps) {
                    return doHttpsRequest(request, requestTimeoutSecs, cmd.getSession());
                } else {
                    return doHttpRequest(request, requestTimeoutSecs);
                }
            } catch (Exception e) {
                Log.w("WebClient", e);
                lastException = e;

                Context ctx = SCMApplication.getContext();
                Resources res = ctx.getResources();
                if (e instanceof RestException) {
                    throw (RestException) e;
                }
                else if (e instanceof SSLProtocolException
                        || (e instanceof SSLHandshakeException == true && e.getCause() instanceof SSLProtocolException)) {
                    throw new RestException(RestErrorCodes.PROTOCOL_ERROR, res.getString(R.string.MessageSslErrorHasOccurred));
                }
                else if (e instanceof SSLPeerUnverifiedException) {
                    String hostname = request.getURI().getHost();
                    throw new RestException(RestErrorCodes.PROTOCOL_ERROR,
                            res.getString(R.string.MessageCertificateInvalidHostnameMismatch).replace("{0}", hostname));
                }
                else if (e instanceof IllegalArgumentException) {
                    throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageInvalidServerFormat) + " ("
                            + (serverConfiguration != null ? serverConfiguration.host : cmd.getSession().host) + ")");
                }

                if (countAttempts > 1) {
                    // If we get here, we've retried multiple times
                    if (e instanceof UnknownHostException) {
                        // Host name could not be resolved. Could be hostname
                        // entered wrong, or connectivity issues
                        throw new RestException(RestErrorCodes.NETWORK_ERROR, e);
                    }
                    else if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                        Header authorizationHeader = request.getFirstHeader("Authorization");
                        if (authorizationHeader != null && authorizationHeader.getValue() != null && authorizationHeader.getValue().startsWith("Basic")) {
                            // Logon request
                            if (SCMApplication.isStratocastApp()) {
                                throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageStratocastUnreachable));
                            }
                            throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageLogonTimeout));
                        }

                        // Other requests
                        if (SCMApplication.isStratocastApp()){
                            throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageStratocastUnreachable));
                        }
                        throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageRequestTimeout),
                                request.getURI().toString(), "call source ==> WebClient.headAndExecute");

                    }
                    else if (e instanceof HttpHostConnectException) {
                        // Host name resolved, and refused connection.
                        HttpHostConnectException conEx = (HttpHostConnectException) e;
                        String str = res.getString(R.string.MessageConnectionRefused);
                        throw new RestException(RestErrorCodes.NETWORK_ERROR,
                                String.format(str.replaceAll("\\{0\\}", "%s"), conEx.getHost().toString()));
                    }
                    else {
                        // When we retry too many times for an unhandled
                        // reason, throw the original exception.
                        throw new RestException(e);
                    }
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignore) {
                    // ignore
                }
                Log.d("WebClient", "Retrying the request");
            }
        }

        if (lastException != null) {
            throw new RestException(lastException);
        }
        throw new RestException(RestErrorCodes.UNKNOWN_ERROR,
                "Exceeded maximum allowed retries for the request for an unhandled reason");
    }

    /**
     * Ensures that connectivity is available. If not, it throws an exception
     * that should be reported.
     * 
     * @param session
     *            Cannot be null.
     */
    public static void verifyConnectivity(Session session) throws RestException {
        boolean allowCell = true;
        // Verify if server config allow usage of cellular network.
        ServerConfiguration serverConfiguration = ServerConfigurationManager.getServerConfiguration(session.serverConfigName);
        if (serverConfiguration != null) {
            allowCell = serverConfiguration.allowCellular;
        }
        verifyConnectivity(allowCell);
    }

    /**
     * Ensures that connectivity is available. If not, it throws an exception
     * that should be reported.
     * 
     * @param allowCell
     *            True if use of cellular network is allowed.
     */
    public static void verifyConnectivity(boolean allowCell) throws RestException {
        Context ctx = SCMApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Resources res = ctx.getResources();

        // Verify connectivity with the remote server
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageNoNetworkError));
        } else if (!ni.isConnected()) {
            throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageNoNetworkError));
        } else if (!allowCell && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            throw new RestException(RestErrorCodes.NETWORK_ERROR, res.getString(R.string.MessageNoWifiError));
        }
    }

    /**
     * Executes a general HTTP request. This is a helper method. Try not to call
     * this directly.
     * 
     * @param request
     * @param requestTimeoutSecs
     * @return the server's response
     * @throws ClientProtocolException
     * @throws IOException
     * @throws RestException
     */
    public static HttpResponse doHttpRequest(HttpUriRequest request, int requestTimeoutSecs) throws ClientProtocolException,
            IOException, RestException {
        HttpClient httpclient = new DefaultHttpClient();

        setConnectionTimeout(httpclient, requestTimeoutSecs);
        return httpclient.execute(request);
    }

    /**
     * Sets the connection timeout on the HTTP Client. If seconds &lt;= 0, then
     * keeping the default timeout in HttpClient.
     * 
     * @param httpclient
     * @param seconds
     */
    private static void setConnectionTimeout(HttpClient httpclient, int seconds) {
        if (seconds > 0) {
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, seconds * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, seconds * 1000);
        }
    }

    /**
     * Creates a HttpClient that hooks into the device's SSL store of certs. If
     * it cannot be created, a default HttpClient is returned.
     * 
     * @return the HTTPS client
     */
    private static HttpClient getTrustBrowserCertsHttpsClient() {
        HttpClient httpclient;
        try {
            int handshakeTimeout = 30000;
            Context context = SCMApplication.getContext();
            SSLSocketFactory delegateFactory = SSLCertificateSocketFactory.getHttpSocketFactory(
                    handshakeTimeout,
                    context == null ? null : new SSLSessionCache(context));

            delegateFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            LayeredSocketFactory sslSocketFactory = delegateFactory;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                // On older versions, inject the hostname into the socket for SNI
                sslSocketFactory = new LayeredSocketFactory() {

                    @Override
                    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
                            throws IOException, UnknownHostException, ConnectTimeoutException {
                        return delegateFactory.connectSocket(sock, host, port, localAddress, localPort, params);
                    }

                    @Override
                    public Socket createSocket() throws IOException {
                        return delegateFactory.createSocket();
                    }

                    @Override
                    public boolean isSecure(Socket sock) throws IllegalArgumentException {
                        return delegateFactory.isSecure(sock);
                    }

                    @Override
                    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
                        injectHostname(socket, host);
                        return delegateFactory.createSocket(socket, host, port, autoClose);
                    }

                    private void injectHostname(Socket socket, String host) {
                        try {
                            Field field = InetAddress.class.getDeclaredField("hostName");
                            field.setAccessible(true);
                            field.set(socket.getInetAddress(), host);
                        } catch (Exception ignored) {
                        }
                    }
                };
            }

            // Regular params
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            params.setBooleanParameter("http.protocol.expect-continue", false);

            // Create and initialize scheme registry
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            httpclient = new DefaultHttpClient(cm, params);
        } catch (Exception e) {
            httpclient = new DefaultHttpClient();
        }

        return httpclient;
    }

    /**
     * Returns an HttpClient that accepts any HTTPS certificate passed its way.
     * Once the certificate is accepted, the caller may then reject it.
     * 
     * @param box
     *            Receives the server's certificate.
     * @return the HTTPS client
     */
    private static HttpClient getTrustAllHttpsClient(final CertificateBox box) {
        SSLSocketFactory sf;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            sf = new CustomSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }

        // Regular params
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sf, 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);

        // Store the X509 certificate so we can return later.
        HttpResponseInterceptor interceptor = new HttpResponseInterceptor() {
            // Called on all HTTP responses, which is what we want.
            public void process(HttpResponse response, HttpContext context)
                    throws HttpException, IOException {
                ManagedClientConnection routedConnection =
                        (ManagedClientConnection) context
                                .getAttribute(ExecutionContext.HTTP_CONNECTION);
                if (routedConnection.isSecure()) {
                    java.security.cert.Certificate[] certificates =
                            routedConnection.getSSLSession().getPeerCertificates();
                    if (box != null && certificates != null && certificates.length > 0) {
                        box.certificate = (X509Certificate) certificates[0];
                    }
                }
            }
        };
        httpclient.addResponseInterceptor(interceptor);

        return httpclient;
    }

    private static class CertificateBox {
        public X509Certificate certificate;
    }

    /**
     * Sends a HTTPS request. This requires three steps: (1) Unless all
     * certificates are trusted or a self-signed thumbprint is saved, validate
     * with the CA to make sure it is a valid certificate. (2) Otherwise, accept
     * the certificate and check whether it is a self-signed certificate that
     * matches the saved or the just-this-once thumbprint. (3) If not, try the
     * CA validation again, and finally report to the user that the
     * certificate is invalid.
     * 
     * @param request
     * @param requestTimeoutSecs
     * @return the server's response
     * @throws ClientProtocolException
     * @throws IOException
     * @throws RestException
     */
    public static HttpResponse doHttpsRequest(HttpUriRequest request, int requestTimeoutSecs, Session session) throws ClientProtocolException,
            IOException, RestException {

        // Step 1: Attempt to validate the certificate with the remote server.
        {
            HttpClient httpclient;
            Boolean didValidCA = null;

            ServerConfiguration serverConfiguration = ServerConfigurationManager.getServerConfiguration(session.serverConfigName);
            Integer serverSelfSignedCertificateThumbprint = serverConfiguration != null ? serverConfiguration.selfSignedThumbprint : null;


            Boolean trustAllCertsValue = (Boolean) SCMApplication.getInstance().getValue(TRUST_ALL_CERTS);
            Boolean trustSelfSignedValue = (Boolean) SCMApplication.getInstance().getValue(ALLOW_TRUST_SELF_SIGNED);
            boolean trustAllCerts = trustAllCertsValue != null ? trustAllCertsValue : false;
            boolean trustSelfSigned = trustSelfSignedValue != null ? trustSelfSignedValue : true;

            if (trustAllCerts || trustSelfSigned && serverSelfSignedCertificateThumbprint != null) {
                // We skip doing the exception to test that the certificate is valid, as we know it is invalid.

            } else {
                // Use this client to establish whether it is a valid CA
                try {
                    httpclient = getTrustBrowserCertsHttpsClient();
                    setConnectionTimeout(httpclient, requestTimeoutSecs);
                    return httpclient.execute(request);
                } catch (SSLHandshakeException e) {
                    didValidCA = false;
                }
            }



            // Step 2: Is it a valid self-signed certificate?
            CertificateBox box = new CertificateBox();
            {
                // This client accepts all certs, bad or good.
                httpclient = getTrustAllHttpsClient(box);
                setConnectionTimeout(httpclient, requestTimeoutSecs);

                // This time it will not fail!
                HttpResponse response = httpclient.execute(request);

                // Now check the cert
                boolean failure = false;

                if (!trustAllCerts) {
                    Resources res = SCMApplication.getInstance().getResources();

                    if (box.certificate == null) {
                        // Couldn't establish the cert
                        throw new ClientProtocolException(res.getString(R.string.MessageNoCertificateProvided));
                    }

                    // The 'Thumbprint' is the hash
                    Integer thumbprint = box.certificate.hashCode();
                    String issuer = box.certificate.getIssuerDN().getName();
                    String subject = box.certificate.getSubjectDN().getName();
                    Date start = box.certificate.getNotBefore();
                    Date end = box.certificate.getNotAfter();
                    Date currentDate = new Date();

                    if (currentDate.before(start) || currentDate.after(end)) {
                        failure = true;
                    }

                    if (!issuer.equals(subject)) {
                        // Only a certificate issued to itself is self-signed.
                        thumbprint = null;
                    }

                    if (trustSelfSigned && thumbprint != null && !failure) {
                        if (serverSelfSignedCertificateThumbprint != null && serverSelfSignedCertificateThumbprint.intValue() == thumbprint.intValue()) {
                            // The certificate has validated against the previously saved thumbprint
                            return response;
                        }

                        // Accept a self-signed certificate just one time.
                        Integer justThisOnceThumbprint = (Integer) SCMApplication.getInstance().getValue(JUST_THIS_ONCE_THUMBPRINT);
                        if (justThisOnceThumbprint != null && justThisOnceThumbprint.intValue() == thumbprint.intValue()) {
                            return response;
                        }

                        // The saved thumbprint no longer matches the server's
                        // certificate. Therefore, it is cleared.
                        ServerConfiguration newServerConfiguration = serverConfiguration.copyWithCertificateThumbprint(null);
                        ServerConfigurationManager.putServerConfiguration(newServerConfiguration);
                    }
                    if (trustSelfSigned && issuer.equals(subject) && !failure) {
                        throw new SelfSignedCertificateRestException(thumbprint);
                    }

                    // Step 3: Check to see if it's valid with any of the other
                    // options presented.
                    if (didValidCA == null && !failure) {
                        // Try the first request again, in case it fails now!
                        try {
                            httpclient = getTrustBrowserCertsHttpsClient();
                            setConnectionTimeout(httpclient, requestTimeoutSecs);
                            return httpclient.execute(request);
                        } catch (SSLHandshakeException e) {
                            didValidCA = false;
                        }
                    }

                    // Everything has failed. Report out to the user!
                    String msg = res.getString(R.string.MessageInvalidCertificate);

                    // Append the hostname. Useful when maintaining multiple
                    // connections, such as Hub.
                    msg += "\n" + res.getString(R.string.LabelHostName) + ": " + request.getURI().getHost();

                    // The intended domain of the certificate
                    String domain = "";
                    String[] subjectparts = subject.split(",");
                    for (String subjectpart : subjectparts) {
                        subjectpart = subjectpart.trim();
                        if (subjectpart.startsWith("CN")) {
                            subjectpart = subjectpart.substring(2);
                            domain = subjectpart.replace('=', ' ').trim();
                            break;
                        }
                    }
                    msg += "\n" + res.getString(R.string.LabelValidForDomain) + ": " + domain;

                    // The intended information with validity date range
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    msg += "\n" + res.getString(R.string.LabelValidAsOf) + ": " + sdf.format(start);
                    msg += "\n" + res.getString(R.string.LabelExpires) + ": " + sdf.format(end);
                    throw new RestException(RestErrorCodes.PROTOCOL_ERROR, msg);
                }

                return response;
            }
        }
    }

}
