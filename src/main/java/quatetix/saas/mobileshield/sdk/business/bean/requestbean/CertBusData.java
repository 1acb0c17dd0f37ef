/*
 * Serializable holder of five caller-supplied strings with getters. The fields are also public, so
 * they can be set directly, and nothing here validates or fills them.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean;

import java.io.Serializable;

/**
 * Business details of a certificate request, filled by the caller and copied into the request's
 * Data (which extends this class, so the fields go out under the same names).
 */
public class CertBusData implements Serializable {
    /**
     * All five fields stay null until the caller sets them.
     */
    public String operType;
    public String opName;
    public String opSeqNo;
    public String telBpCode;
    public String unitedNo;

    public String getOperType() {
        return operType;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpSeqNo() {
        return opSeqNo;
    }

    public String getTelBpCode() {
        return telBpCode;
    }

    public String getUnitedNo() {
        return unitedNo;
    }
}
