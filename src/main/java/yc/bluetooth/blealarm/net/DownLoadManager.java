/*
 * Streams a file from a URL into the root of external storage under a fixed name, updating a
 * ProgressDialog with the byte count as it goes. It returns the written File, or null without
 * connecting when external storage is not mounted.
 */
package yc.bluetooth.blealarm.net;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadManager {

    public static  File getFileFromServer(String path, ProgressDialog pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if(Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            //获取到文件的大小
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // The name is fixed, so each download overwrites the previous file at the same path.
            File file = new File(Environment.getExternalStorageDirectory(), "某某某.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len ;
            int total=0;
            // Each read adds its byte count to total, so progress is cumulative bytes: for
            // example, three full reads report 1024, 2048, then 3072.
            while((len =bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                total+=len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();
            bis.close();
            is.close();
            return file;
        }
        else{
            return null;
        }

    }

}
