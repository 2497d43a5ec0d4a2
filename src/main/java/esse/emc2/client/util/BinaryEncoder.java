package esse.emc2.client.util;

/**
 * <p>
 * Defines common encoding methods for byte array encoders.
 * </p>
 * 
 */
public interface BinaryEncoder extends Encoder
{
     /**
      * Encodes a whole byte array and reports failure as EncoderException.
      */
     byte[] encode( byte[] pArray ) throws EncoderException;
}
