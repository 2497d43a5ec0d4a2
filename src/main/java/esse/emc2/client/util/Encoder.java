package esse.emc2.client.util;

/**
 * <p>
 * Provides the highest level of abstraction for Encoders.
 * </p>
 * This is the sister interface of {@link Decoder}. Every implementation of Encoder provides this
 * common generic interface which allows a user to pass a generic Object to any Encoder
 * implementation.
 * <p>
 * One of the two interfaces at the center of the codec package.
 * </p>
 * 
 */
public interface Encoder
{
     /**
      * Takes a plain Object so callers can use any encoder without knowing its type. Failures
      * raise EncoderException.
      */
     Object encode( Object pObject ) throws EncoderException;
}
