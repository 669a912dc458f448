package com.example.bluetoothlibrary;

/**
 * 字节与十六进制字符串互转
 */
public class TypeConversion {

    /**
     * The first len bytes as upper-case hex pairs separated by spaces, e.g. "5A 6B 03".
     */
    public static String bytes2HexString(byte[] bytes, int len) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len && i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Hex text such as "5A6B030000C8" (spaces allowed) to its bytes.
     */
    public static byte[] hexString2Bytes(String hex) {
        String str = hex.replace(" ", "");
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
