/*
 * A checked exception that carries only a message for an encoding failure.
 */
package esse.emc2.client.util;

/**
 * Thrown by an {@link Encoder} that cannot encode its input.
 */
public class EncoderException extends Exception {

	public EncoderException(String message) {
		super(message);
	}
}
