package quatetix.saas.mobileshield.sdk.postinfo.bean;

import java.util.ArrayList;

/**
 * 获取证书信息的返回
 */
public class CertBaseDataBean extends BaseData {
    // 记录过的证书列表，按记录先后
    public ArrayList<CertInfoDataBean> certs;
}
