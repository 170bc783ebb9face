/*
 * Base for streaming commands. It asks for a multipart/x-mixed-replace reply with no request
 * timeout, runs the real request on a shared two-thread pool, and makes the caller wait at most
 * two minutes for the response. handleResponse checks HTTP success and checks a non-multipart body
 * as a plain REST reply. It then wraps the response and the listener in a
 * GenericEventStreamReceiver. Subclasses supply only the path, and StreamVideoCommand also adds
 * header handling.
 */
package com.renvovo.mobile.android.lib.application.rest;

import android.util.Log;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;
import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestErrorCodes;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.framework.streaming.GenericEventStreamReceiver;
import com.renvovo.mobile.android.lib.framework.streaming.HttpStreamingConnectionListener;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.conn.BasicManagedEntity;

public abstract class StreamCommand extends RestCommand<GenericEventStreamReceiver> {
    /**
     * The pool is static, so every streaming command shares these two threads. A third request
     * waits in the queue until a thread frees, and that queued time counts against the two-minute
     * limit.
     */
    protected static final ExecutorService m_requestsExecutor = Executors.newFixedThreadPool(2);
    protected final String guid;
    /**
     * Handed unchanged to the GenericEventStreamReceiver built in handleResponse.
     */
    protected final HttpStreamingConnectionListener listener;

    public StreamCommand(Session session,
                         String guid,
                         HttpStreamingConnectionListener listener) {
        super(session);
        this.guid = guid;
        this.listener = listener;
    }

    @Override
    public String getAcceptHeaderValue() {
        return "multipart/x-mixed-replace;boundary=--NEXT";
    }

    @Override
    public int getRequestTimeout() {
        //Set timeout as infinite for streaming commands
        return -1;
    }

    @Override
    public HttpResponse doSpecificRequest() throws RestException {
        //Run the connection to the mobile server on a background thread
        Future<HttpResponse> futureResponse = m_requestsExecutor.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                HttpResponse response = doParentRequest();
                // Cancelled on timeout: no one takes this response, so its connection is closed here.
                if (Thread.interrupted() && response.getEntity() instanceof BasicManagedEntity) {
                    ((BasicManagedEntity) response.getEntity()).abortConnection();
                }
                // Thread.interrupted also clears the interrupt flag, so the pool thread is reused
                // without a pending interrupt. An uncancelled response reaches the waiting caller
                // through the Future.
                return response;
            }
        });
        try {
            //Wait at most 2 minutes for the response
            return futureResponse.get(2 * 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Only the waiting caller was interrupted here; the interrupt is turned into an
            // unchecked exception.
            Log.e("StreamCommand", "Unexpected InterruptedException", e);
            throw new RuntimeException("Unexpected InterruptedException on StreamCommand", e);
        } catch (ExecutionException e) {
            // A RestException thrown by the background request is unwrapped, so callers see the
            // same error a direct request would raise. Any other cause is rethrown as a
            // RuntimeException.
            if (e.getCause() instanceof RestException) {
                throw (RestException) e.getCause();
            }
            throw new RuntimeException("Unexpected Exception on StreamCommand", e.getCause());
        } catch (TimeoutException e) {
            // The late request is cancelled: a queued one never runs, and a running one is
            // interrupted. A timeout is reported as RestException code 5000 with the localized
            // timeout message and the URL.
            futureResponse.cancel(true);
            throw new RestException(RestErrorCodes.NETWORK_ERROR, SCMApplication.getContext().getResources().getString(R.string.MessageRequestTimeout), getURL(), "call source ==> StreamCommand.doSpecificRequest");
        }
    }

    @Override
    protected GenericEventStreamReceiver handleResponse(HttpResponse response) throws RestException {
        verifyHttpSuccess(response);

        // A reply that is not multipart is read in full and checked as an ordinary REST reply
        // before a receiver is built. A multipart reply is left unread so that the receiver can
        // consume it.
        if(!(response.getEntity().getContentType().getValue().startsWith("multipart/x-mixed-replace"))){
            String content =  HttpHelper.read(response);
            verifyRestCommandSuccess(content);
        }

        return new GenericEventStreamReceiver(response, this.listener);
    }

    /**
     * Calls RestCommand's own request and skips the override above, so the background task does
     * not resubmit itself.
     */
    private HttpResponse doParentRequest() throws RestException {
        return super.doSpecificRequest();
    }

}
