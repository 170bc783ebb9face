/*
 * Fetches the URL to which a stream should be uploaded. After the HTTP and REST checks pass, the
 * reply text is cut after its first redirectUrl marker and stripped of tag brackets, leaving the
 * URL.
 */
package com.renvovo.mobile.android.lib.application.rest;

import com.renvovo.mobile.android.lib.application.Session;
import com.renvovo.mobile.android.lib.framework.rest.RestCommand;
import com.renvovo.mobile.android.lib.framework.rest.RestException;
import com.renvovo.mobile.android.lib.net.HttpHelper;

import org.apache.http.HttpResponse;

/**
 * Requests the URL to upload a stream to.
 */

public class StreamUploadRequestCommand extends RestCommand<String> {

    private static final String TAG = "StreamUploadRequestCommand";

    public StreamUploadRequestCommand(Session session) {
        super(session);
    }

    @Override
    public String getRestPath() {
        return "/StreamUploadRequest";
    }

    @Override
    protected String handleResponse(HttpResponse response) throws RestException {
        verifyHttpSuccess(response);

        String content = HttpHelper.read(response);
        verifyRestCommandSuccess(content);

        String streamArchiveUrl;
        try {
            // Example: "<r><redirectUrl>abc</redirectUrl></r>" splits into "<r><", ">abc</" and
            // "></r>". Removing ">" and then "</" from the second piece leaves "abc". If the
            // marker is absent, the index fails and the error is wrapped as a RestException.
            streamArchiveUrl = content.split("redirectUrl")[1].replace(">","").replace("</", "").trim();
        } catch (Exception e) {
            throw new RestException(e);
        }

        if (streamArchiveUrl.length() == 0){
            throw new RestException("StreamUploadRequestCommand: Empty response received.");
        }

        return streamArchiveUrl;
    }
}
