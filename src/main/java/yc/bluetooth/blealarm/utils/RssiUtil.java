/*
 * Estimates distance from RSSI as 10^((|rssi| - 59) / 30); for example, rssi -59 gives 1 and -89
 * gives 10.
 */
package yc.bluetooth.blealarm.utils;

/**
 * 计算RSSI和距离之间的关系值，依靠的是公式 Y = 10^( (|RSSI| - A_Value) / (10 * n_Value) )
 */
public class RssiUtil {

    private static final double A_Value = 59;
    private static final double n_Value = 3;

    public static double getDistance(int rssi) {
        return Math.pow(10, (Math.abs(rssi) - A_Value) / (10 * n_Value));  //以10位底数
    }

}
