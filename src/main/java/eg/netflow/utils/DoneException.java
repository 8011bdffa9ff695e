package eg.netflow.utils;

/**
 * Ends the processing of one packet or flow. Unchecked, so the packet parsers can throw it
 * through code that declares nothing.
 */
public class DoneException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DoneException(String message) {
		super(message);
	}
}
