package com.renvovo.mobile.android.lib.net;

import com.renvovo.mobile.android.lib.framework.rest.RestException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Reads the body of a server response as text.
 */
public class HttpHelper {

    /**
     * Returns the whole body, decoded with the charset the entity declares, else UTF-8, and
     * consumes the entity. A response without an entity gives null.
     * 
     * @param response
     * @return the body text, or null
     * @throws RestException
     *             if the body cannot be read
     */
    public static String read(HttpResponse response) throws RestException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }

        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            throw new RestException(e);
        }
    }
}
