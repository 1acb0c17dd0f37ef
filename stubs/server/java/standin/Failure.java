package standin;

/**
 * Part of the server stand-in (see StandInServer): a request the stand-in refuses, carrying the
 * result code (business server) or errCode (account server) that the reply sends back.
 */
final class Failure extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final String code;

    Failure(String code, String message) {
        super(message);
        this.code = code;
    }
}
