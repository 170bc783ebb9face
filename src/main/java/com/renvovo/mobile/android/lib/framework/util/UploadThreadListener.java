/*
 * Callbacks the upload thread uses to report frame errors and completions.
 */
package com.renvovo.mobile.android.lib.framework.util;

public interface UploadThreadListener
{
    public void handleUploadThreadError(Throwable t);
    public void handleUploadThreadUpdate(byte[] data);
}
