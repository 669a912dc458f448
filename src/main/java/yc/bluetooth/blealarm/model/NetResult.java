/*
 * Holds a generic server reply as a status code, a message and a result string, which toString
 * quotes.
 */
package yc.bluetooth.blealarm.model;

public class NetResult {
    public int code;
    public String msg;
    public String result;

    @Override
    public String toString() {
        return "NetResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
