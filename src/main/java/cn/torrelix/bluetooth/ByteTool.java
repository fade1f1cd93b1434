/*
 * Converts between byte arrays and hexadecimal text; each byte is masked to 0–255 and zero-padded,
 * so one byte always gives two characters, and Hex2Bytes reads text back two characters at a time.
 * Bytes2Hex gives uppercase digits, while Byte2Hex and printHex give lowercase.
 */
package cn.torrelix.bluetooth;

public class ByteTool {

    /**
     * Bytes 转 Hex，大写，不带分隔符
     *
     * @param bytes
     * @return 十六进制文本
     */
    public static String Bytes2Hex(byte[] bytes) {
        return Bytes2Hex(bytes, 0, bytes.length);
    }


    public static String Byte2Hex(byte b) {
        String tmp = Integer.toHexString(b & 0xFF);
        if (tmp.length() < 2) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    /**
     * Bytes 转 Hex，大写，不带分隔符
     *
     * @param bytes
     * @param from
     * @param to
     * @return 十六进制文本
     */
    public static String Bytes2Hex(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        String hvalue;
        // Only the upper bound is clamped; if from is at or past to, the loop adds nothing and the
        // result is empty.
        if (to > bytes.length) {
            to = bytes.length;
        }

        for (int i = from; i < to; ++i) {
            // Masking makes negative bytes positive: (byte)0xF5 is -11, and -11 & 0xFF is 245,
            // printed as "F5".
            int j = bytes[i] & 0xFF;
            hvalue = Integer.toHexString(j);
            if (hvalue.length() < 2) {
                hvalue = "0" + hvalue;
            }
            sb.append(hvalue.toUpperCase());
        }
        return sb.toString();
    }

    public static byte Hex2Byte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    /**
     * 将不带分隔符的Hex文本还原为字节
     *
     * @param hex
     * @return 字节数组，文本为空时返回 null
     */
    public static byte[] Hex2Bytes(String hex) {
        if (hex.length() < 1) {
            return null;
        }

        int to = 0;
        // Two characters make one byte, so "0aFF" gives {10, -1}; either letter case parses.
        byte[] result = new byte[hex.length() / 2];
        for (int from = 0; from < hex.length(); from = from + 2) {
            // 每2个字符转一个字节
            result[to] = (byte) Integer.parseInt(hex.substring(from, from + 2), 16);
            to++;
        }
        return result;
    }

    static public String printHex(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte v : value) {
            String hv = Integer.toHexString(v & 0xFF);
            if (hv.length() == 1) {
                hv = "0" + hv;
            }
            sb.append(hv);
        }
        return sb.toString();
    }
}
