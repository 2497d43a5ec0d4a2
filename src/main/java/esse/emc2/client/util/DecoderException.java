/*
 * A checked exception that carries only a message for a decoding failure.
 */
package esse.emc2.client.util;

/**
 * Thrown by an {@link Decoder} that cannot decode its input.
 */
public class DecoderException extends Exception {

	public DecoderException(String message) {
		super(message);
	}
}
