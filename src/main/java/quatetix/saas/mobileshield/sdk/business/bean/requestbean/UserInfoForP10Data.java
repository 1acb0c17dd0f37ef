package quatetix.saas.mobileshield.sdk.business.bean.requestbean;

import java.io.Serializable;

/**
 * User details sent as certData next to a P10 request. The SDK reads none of them itself; it only
 * passes the object on, so the fields of a subclass go out as they are.
 */
public class UserInfoForP10Data implements Serializable {
}
