/*
 * Parses and builds hex-string frames laid out as a two-byte header, a one-byte command, a
 * two-byte payload length, the payload and a final checksum byte. getMessageByStr normalises the
 * text and splits it into byte pairs. It then verifies the checksum through check and slices the
 * fields into a CheckResult. getCheckValue appends the same kind of checksum to outgoing data, and
 * that checksum is the low byte of the sum of every preceding byte.
 */
package yc.bluetooth.blealarm.utils;

import android.util.Log;

/**
 * 协议解析包
 */
public class ProtocalUtil {

    /**
     * Outcome of getMessageByStr: on failure message holds the error text, while on success it
     * holds the payload as concatenated hex pairs.
     */
    public static class CheckResult {
        public boolean  isResult;     //是否校验成功
        public String   message;      //消息内容
        public String   headPacket;   //头部包
        public String   order;        //命令
        public int      length;       //长度
        public String   checkValue;   //校验值

        @Override
        public String toString() {
            return "CheckResult{" +
                    "isResult=" + isResult +
                    ", message='" + message + '\'' +
                    ", headPacket='" + headPacket + '\'' +
                    ", order='" + order + '\'' +
                    ", length=" + length +
                    ", checkValue='" + checkValue + '\'' +
                    '}';
        }
    }

    /**
     * 解析针对 在命令行中 读取到的数据
     * @param str
     */
    public static CheckResult getMessageByStr(String str){
        if(str == null){
            return null;
        }
        str = str.replace(" ", "").toUpperCase();
        //"AA 02 A1 00 03 11 22 33 CS"

        CheckResult result = new CheckResult();

        //是否存在偶数位置
        if(str.length() % 2 != 0){
            result.isResult = false;
            result.message = "字符串长度不合法！";
            return result;
        }

        // Six characters is three bytes, the smallest input that reaches check; the frame-size
        // test after check then demands at least six bytes.
        if(str.length() < 6){
            result.isResult = false;
            result.message = "字符串长度不合法！";
            return result;
        }

        //字符串长度不会是奇数位，必然偶数位
        String[] data = new String[str.length() / 2];

        //拆分数据
        for(int i = 0; i < str.length() / 2; i++){
            data[i] = str.substring(i * 2, i * 2 + 2);
        }

        //是否数据校验正确
        if(!check(data)){
            result.isResult = false;
            result.message = "数据校验出错！";
            return result;
        }
        //头部包(2) + 命令(1) + 长度(2) + 校验值(1)
        if(data.length < 6){
            result.isResult = false;
            result.message = "字符串长度不合法！";
            return result;
        }
        result.isResult = true;

        //存储头部包
        result.headPacket = data[0] + data[1];

        //命令
        result.order = data[2];
        result.message = "";

        //数据长度
        String len = data[3] + data[4];
        // Example: for AA 02 A1 00 03 11 22 33 B6 the length pair 0003 gives 3, and nine bytes
        // minus six framing bytes leave room for exactly 3, so the payload becomes 112233.
        result.length = Integer.parseInt(len, 16);
        // A declared length smaller than the space available is accepted and the extra bytes
        // before the checksum are ignored; on this failure headPacket and order stay filled.
        if(result.length > data.length - 6){
            result.isResult = false;
            result.message = "字符串长度不合法！";
            return result;
        }
        if(result.length > 0){
            for (int i = 0; i < result.length; i++) {
                result.message += data[i + 5];
            }
        }

        //校验值
        result.checkValue = data[data.length - 1];

        return result;
    }

    /**
     * 传入的数据就是一个 16进制的字符串数组，只能是字符串，自动进行数据长度校验，并进行累加校验
     * @param strData 16进制字符串的数组，必须具备最后一位是校验值
     * @return true: 校验成功   false: 校验失败
     */
    private static boolean check(String[] strData){
        if(strData == null){
            return false;
        }
        if(strData.length == 0){
            return false;
        }

        String             checkValue = strData[strData.length - 1];
        int                csValue = 0;
        //对数字符串 计算校验值
        for (int i = 0; i < strData.length - 1; i++) {
            csValue += Integer.parseInt(strData[i].replace(" ", ""), 16);
        }
        //得到累加数据 对应的16进制字符串
        String hex = Integer.toHexString(csValue);
        if(hex.length() == 0){
            return false;
        }
        if(hex.length() == 1){
            hex = "0" + hex;
        }else if(hex.length() > 2){
            hex = hex.substring(hex.length() - 2, hex.length());
        }

        // Example: AA+02+A1+00+03+11+22+33 sums to 438 = 0x1B6, so only B6 is compared, ignoring
        // case, with the last element.
        return hex.equalsIgnoreCase(checkValue);

    }


    /**
     * 计算数据的校验值
     * @param data 长度不能为奇数
     * @return 数据加上校验值
     */
    public static String getCheckValue(String data){
        if(data == null){
            return null;
        }
        if(data.length() % 2 != 0){
            Log.d("ProtocalUtil", "数据校验不合法!");
            return null;
        }

        int value = 0;
        for (int i = 0; i < data.length() / 2; i++) {
            value += Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }

        String hex = Integer.toHexString(value);
        if(hex.length() == 0){
            hex = "00";
        }else if(hex.length() == 1){
            hex = "0" + hex;
        }else if(hex.length() > 2){
            hex = hex.substring(hex.length() - 2, hex.length());
        }

        return data + hex;
    }


}
