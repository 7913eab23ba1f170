/*
 * Checked exception that wraps a failure cause together with the camera ID it concerns, which
 * getCameraID hands back to the handler.
 */
package com.zennolor.psn.ffss.ext04.jni;

public class StreamingDataRegisterException extends Exception {

    private static final long serialVersionUID = -1715144659527811142L;

    String cameraID = null;

    public StreamingDataRegisterException(String cameraID, Throwable cause) {
        super(cause);
        this.cameraID = cameraID;
    }

    public String getCameraID() {
        return this.cameraID;
    }
}
