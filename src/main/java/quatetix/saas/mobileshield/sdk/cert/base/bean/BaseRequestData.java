package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * The operation's own data, sent as certData. CertRequester only passes it on, so the fields of a
 * subclass go out as they are.
 */
public class BaseRequestData {
}
