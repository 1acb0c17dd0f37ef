/*
 * Response bean that adds a list of signature entries to the fields it inherits from BaseData.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

import java.util.ArrayList;

public class SignInfoListDataBean extends BaseData {
    // 签名信息列表
    public ArrayList<SignInfoBaseDataBean> signs;
}
