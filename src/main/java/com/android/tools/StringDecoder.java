/*
 * Reverses a position-dependent shift on printable ASCII bytes, using the string's last character
 * as the key.
 */
package com.android.tools;

public class StringDecoder {
    private static final String TAG = StringDecoder.class.getName();

    public static String decode(String dataString) {
        if (dataString == null || dataString.length() == 0) {
            return "";
        }
        byte[] bytes = dataString.getBytes();
        int ctrl = bytes[bytes.length - 1];
        // Example: "ab#" gives ctrl 2 and payload length 2, so 'a' shifts by 6 and 'b' by 8,
        // decoding to "[Z".
        ctrl -= 33;
        byte[] result = new byte[bytes.length - 1];

        for (int i = 0; i < result.length; i++) {
            result[i] = shiftChar(bytes[i], ctrl, i, result.length, false);
        }
        return new String(result);
    }

    private static byte shiftChar(byte charCode, int ctrl, int position, long total, boolean encode) {
        // Bytes outside 33..126, including the negative bytes of multi-byte characters, pass
        // through unchanged.
        if (charCode < 33 || charCode > 126) { // 非加密区间
            return charCode;
        }
        long position_factor = (position * ctrl);
        // the shift also depends on the payload length
        position_factor += 3 * total;
        byte result;
        if (encode) {
            if (position_factor + charCode > 126) {
                position_factor -= (126 - charCode);
                result = (byte) (33 + (position_factor % 94));
            } else
                result = (byte) (position_factor + charCode);
        } else {
            if (charCode - 33 < position_factor) {
                position_factor -= (charCode - 33);
                // Shifts reaching below 33 wrap from the top: '!' with shift 6 decodes to 126 - 6,
                // which is 'x'.
                result = (byte) (126 - (position_factor % 94));
            } else
                result = (byte) (charCode - position_factor);
        }
        return result;
    }
}
