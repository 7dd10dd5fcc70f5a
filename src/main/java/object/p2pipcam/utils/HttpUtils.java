/*
 * Sends blocking HTTP requests with HttpURLConnection and returns the response body as a String.
 * Both request methods add the optional super-token header and return the body via
 * dealResponseResult on status 200, "-1" on any other status, and "err: " plus the exception
 * message on an I/O failure, so callers tell these cases apart by the returned text.
 */
package object.p2pipcam.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Sends strPostRequest, encoded with strEncode, as a JSON POST body; an unsupported encoding
     * leaves data empty, so an empty body with Content-Length 0 is sent.
     */
    public static String submitPostData(String stringUrl, String token, String strPostRequest, String strEncode) {
        byte[] data = new byte[0];
        try {
            data = strPostRequest.getBytes(strEncode);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The 3000 ms limit applies only to connecting.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            if(token != null) {
                urlConnection.setRequestProperty("super-token", token);
            }

            urlConnection.getOutputStream().write(data);
            int response = urlConnection.getResponseCode();            //获得服务器的响应码

            if(response == HttpURLConnection.HTTP_OK) {

                return dealResponseResult(urlConnection.getInputStream());
            }
            return "-1";
        } catch (IOException e) {
            return "err: " + e.getMessage().toString();
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks; a read error keeps whatever arrived before it.
     * The bytes are decoded with the platform default charset, not the request's encoding.
     */
    public static String dealResponseResult(InputStream inputStream) {
        String resultData = null;      //存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultData = new String(byteArrayOutputStream.toByteArray());
        Log.d("HttpUtils", resultData);
        return resultData;
    }

    /**
     * A GET with no body; only stringUrl and token shape the request.
     */
    public static String getData(String stringUrl, String token, String strPostRequest, String strEncode) {

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("GET");
            if(token != null) {
                urlConnection.setRequestProperty("super-token", token);
            }

            int response = urlConnection.getResponseCode();            //获得服务器的响应码
            if(response == HttpURLConnection.HTTP_OK) {

                return dealResponseResult(urlConnection.getInputStream());
            }
            return "-1";
        } catch (IOException e) {
            return "err: " + e.getMessage().toString();
        }
    }

}
