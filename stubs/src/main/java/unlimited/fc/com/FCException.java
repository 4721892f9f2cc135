package unlimited.fc.com;

/**
 * Stand-in for the FileCatalyst client library's exception (commercial, served by no registry):
 * only what this project's uploaders use. See the README.
 */
public class FCException extends Exception {

    private static final long serialVersionUID = 1L;

    public FCException(final String message) {
        super(message);
    }
}
