/*
 * Blocking HTTP helpers built on HttpURLConnection: form and JSON POSTs that return the body only
 * on status 200, a plain GET that returns the body as one string, byte downloads from a fixed or a
 * given URL, and a lookup of a redirect's Location header. Every method catches all exceptions,
 * prints them and returns an empty string or null instead of throwing, so callers must read those
 * values as failure. Each call waits on the network, which Android does not allow on the main
 * thread.
 */
package com.dorletec.boss;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpToolkit {
    private static final String TAG = "HttpToolkit";
    /**
     * Read buffer for the instance DownLoadBytes, reused on every call on this object; the static
     * overload allocates its own.
     */
    private byte[] buffer = new byte[5*1024];
    /**
     * Target URL fixed at construction; only the instance DownLoadBytes reads it.
     */
    private String m_strURL;
    private String m_strResponse;
    /**
     * post and postJson compare against SERVER_SUCCESS alone, so a 204 or 401 reply also yields an
     * empty string.
     */
    public static final int SERVER_SUCCESS = 200;
    public static final int SERVER_SID_OUT_OF_DATE = 401;
    public static final int SERVER_SUCCESS_NOT_CONTENT = 204;
    /** 连接超时：毫秒（HttpURLConnection 默认无超时，网络异常时会一直阻塞） */
    private static final int TIMEOUT_MILLISEC = 30000;

    public HttpToolkit(String m_strURL) {
        this.m_strURL = m_strURL;
    }

    /**
     * Returns the body only on status 200. Any other status or any exception yields "".
     */
    public  static  String post(String strUrl,String postparam) {
        String response = "";
        try {
            System.out.println( "postparam="+postparam);
            System.out.println("url="+strUrl);
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Output has to be enabled before connect so that a request body can be written.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            conn.connect();
           
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// writeBytes sends only the low byte of each char, so postparam is expected as
			// already-encoded ASCII text.
			dos.writeBytes(postparam);
			dos.flush();
			dos.close();
            // getResponseCode completes the request and waits for the reply; the read timeout
            // bounds that wait.
            if (SERVER_SUCCESS == conn.getResponseCode()) {
                StringBuffer strBuffer = new StringBuffer();
                String inputLine;
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // Each line gets a trailing newline, so a body "a\r\nb" comes back as "a\nb\n".
                while ((inputLine = bufferedReader.readLine()) != null) {
                    strBuffer.append(inputLine);
                    strBuffer.append("\n");
                }
                bufferedReader.close();
                response=strBuffer.toString();
            }
        } catch (Exception e) {
            System.out.println("error="+e.toString());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * POST JSON。
     */
    public static String postJson(String strUrl, String jsonBody) {
        String response = "";
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.connect();
            // The JSON is encoded as UTF-8 bytes, matching the charset declared in Content-Type.
            byte[] body = jsonBody.getBytes("UTF-8");
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(body);
            dos.flush();
            dos.close();
            if (SERVER_SUCCESS == conn.getResponseCode()) {
                StringBuffer strBuffer = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String inputLine;
                while ((inputLine = bufferedReader.readLine()) != null) {
                    strBuffer.append(inputLine);
                    strBuffer.append("\n");
                }
                bufferedReader.close();
                response = strBuffer.toString();
            }
        } catch (Exception e) {
            System.out.println("postJson error=" + e.toString());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Map 转换为 query 字符串
     */
    public static String mapToQueryString(Map<String, Object> params) {
        StringBuffer queryString = new StringBuffer();
        if (params == null || params.isEmpty()) {
            return "";
        }
        // Pairs come out in the map's iteration order, joined by "&" with no encoding: an ordered
        // map {a="1", b="x"} gives "a=1&b=x". Each value is cast to String, so any other type
        // throws ClassCastException, which this method does not catch; a null value appends
        // "null".
        for (String key : params.keySet()) {
            String value = (String) params.get(key);
            // An empty buffer means this is the first pair, which gets no leading "&".
            if (queryString.length()<1) {
                queryString.append(key);
                queryString.append("=");
                queryString.append(value);
            }
            else
            {
                queryString.append("&");
                queryString.append(key);
                queryString.append("=");
                queryString.append(value);
            }

        }

        return queryString.toString();
    }

    public static  String getResult(String url)
    {

        // A GET with the connection's default settings and no timeouts, decoded with the platform
        // default charset; lines are joined without separators, so "a\nb" becomes "ab". On an
        // exception, the text read up to that point is returned, possibly "".
        String result="" ;
        try
        {

            URL realUrl = new URL(url);
            HttpURLConnection conn =(HttpURLConnection) realUrl.openConnection();

            InputStreamReader in = new InputStreamReader(
                    conn.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(in);
            String inputLine="";

            while ((inputLine = bufferedReader.readLine()) != null) {

                result+=inputLine;

            }

            in.close();
            conn.disconnect();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Reads the whole response at m_strURL into memory in 5 KB chunks; returns null on any
     * failure, including an error status that makes getInputStream throw.
     */
    public byte[] DownLoadBytes() {

        try {
            URL url = new URL(this.m_strURL);


            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream fis = conn.getInputStream();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n; (n = fis.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }

            conn.disconnect();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return null;
    }
    private static String getUrl(String urlAddress) {

        // With automatic redirects off, a 3xx reply keeps its Location header, which is returned;
        // a reply without one gives null from getHeaderField, and an exception leaves "".
        String strUrl="";
        try {
            URL url = new URL(urlAddress);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // normally, 3xx is redirect
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            strUrl=conn.getHeaderField("Location");
            conn.disconnect();



        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return strUrl;
    }

    /**
     * Same as the instance version but for any URL, with a new local buffer per call.
     */
    public static byte[] DownLoadBytes(String url) {

        try {
            URL realUrl = new URL(url);


            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            InputStream fis = conn.getInputStream();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[5*1024];
            for (int n; (n = fis.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }

            conn.disconnect();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        return null;
    }

}
