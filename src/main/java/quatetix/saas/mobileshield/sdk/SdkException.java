/*
 * Checked exception that carries only a message. No cause is attached, so an underlying exception
 * is not chained.
 */
package quatetix.saas.mobileshield.sdk;

/**
 * Thrown by the SDK's synchronous calls (verification, encryption) when an argument or the data
 * cannot be used; the message says why.
 */
public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }
}
