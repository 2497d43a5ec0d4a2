package esse.emc2.client.util;

/**
 * <p>
 * Provides the highest level of abstraction for Decoders.
 * </p>
 * This is the sister interface of {@link Encoder}. All Decoders implement this common generic interface.
 * Allows a user to pass a generic Object to any Decoder implementation in the codec package.
 * <p>
 * One of the two interfaces at the center of the codec package.
 * </p>
 */
public interface Decoder
{
     /**
      * Takes a plain Object so callers can use any decoder without knowing its type. Failures
      * raise DecoderException.
      */
     Object decode( Object pObject ) throws DecoderException;
}
