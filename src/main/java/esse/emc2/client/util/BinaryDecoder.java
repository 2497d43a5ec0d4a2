package esse.emc2.client.util;

/**
 * <p>
 * Defines common decoding methods for byte[] decoders.
 * </p>
 */
public interface BinaryDecoder extends Decoder
{
     /**
      * Decodes a whole byte array and reports failure as DecoderException.
      */
     byte[] decode( byte[] pArray ) throws DecoderException;
}
