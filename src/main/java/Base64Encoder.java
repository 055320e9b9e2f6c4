/**
 * Base64 (RFC 4648 alphabet, '=' padding), as HTTP Basic authentication needs. The phone has no
 * Base64 of its own.
 */
public class Base64Encoder {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static byte[] encode(byte[] data) {
		// (n + 2) / 3 * 4 rounds up to whole groups: 4 bytes give 8 characters, the last two '='.
		byte[] out = new byte[(data.length + 2) / 3 * 4];
		for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
			// Three bytes make 24 bits, written as four 6-bit characters. Missing bytes are 0 and
			// their characters become '='.
			int bits = (data[i] & 0xff) << 16;
			if (i + 1 < data.length)
				bits |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length)
				bits |= data[i + 2] & 0xff;
			for (int j = 0; j < 4; j++)
				out[o + j] = (byte) ALPHABET.charAt((bits >> (18 - 6 * j)) & 0x3f);
			// Padding is written after the characters, so it replaces those made from the zero
			// bits.
			if (i + 2 >= data.length)
				out[o + 3] = '=';
			if (i + 1 >= data.length)
				out[o + 2] = '=';
		}
		return out;
	}
}
