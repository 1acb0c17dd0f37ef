/*
 * Holds the status fields result, command and msg under a Data field. Because SocketResponseData
 * is a static nested class, it can be created without a SocketResponseForm.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean;

import java.io.Serializable;

/**
 * Status part of every server reply, read first to tell success from failure. SocketResponseData
 * is static so that the request thread can build one for its own errors.
 */
public class SocketResponseForm implements Serializable {
    public SocketResponseData Data;

    public static class SocketResponseData implements Serializable {
        public String result;
        public String command;
        public String msg;
    }
}
