/*
 * Top-level SM2 reply object with one public field, Data, and Serializable so an instance can
 * travel as a Java serialized object.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2;

import java.io.Serializable;

/**
 * Reply to an SM2 request; Data holds the status fields and responseInfo.
 */
public class SocketResponseSM2Form implements Serializable {
    public SocketResponseSM2Data Data;
}
