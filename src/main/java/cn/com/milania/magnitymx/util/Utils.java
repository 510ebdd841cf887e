package cn.com.milania.magnitymx.util;

/**
 * 通用工具类
 */
public final class Utils {

    /**
     * 点分IP转整数，第一段在最低字节（与SDK的解析顺序一致）
     *
     * @param ip a.b.c.d
     * @return a | b<<8 | c<<16 | d<<24
     * @throws IllegalArgumentException IP格式错误
     */
    public static int convertIpAddr(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("bad ip: " + ip);
        }
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(parts[i]);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("bad ip: " + ip);
            }
            result |= part << (8 * i);
        }
        return result;
    }

    /**
     * 整数IP转点分IP，最低字节为第一段
     */
    public static String convertIpAddr(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
