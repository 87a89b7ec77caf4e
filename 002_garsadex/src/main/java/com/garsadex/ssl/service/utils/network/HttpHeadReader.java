/*
 * Parses the text of a raw HTTP response. It reads the status line, Location, Content-Length and
 * Set-Cookie headers line by line until the first blank line, and parseHttpHeader also collects
 * everything after that line as the body. Each Set-Cookie pair is written into the HttpConnect
 * cookie store under the host read from the global setting "global_host". TWFID and MOBILETWFID
 * are then kept in step, and the resulting TWFID is pushed to GlobalSettingUtils. Parsed values
 * stay in fields and are read through the accessors after a parse call; they are not reset between
 * calls, so a later parse keeps any earlier values it does not overwrite.
 */
package com.garsadex.ssl.service.utils.network;

import android.support.annotation.NonNull;

import com.garsadex.ssl.service.setting.GlobalSettingUtils;
import com.garsadex.ssl.service.setting.SettingManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

/**
 *
 * http头解析
 */
public class HttpHeadReader {

    private static final String TAG = "HttpHeadReader";
    /**
     * Stays 0 until a status line is parsed, so 0 means none was seen.
     */
    private int mStatusCode = 0;
    private String mBody ;
    private String mLocation;
    /**
     * Cookie store written by both parse methods; it is shared with the caller when passed to the
     * second constructor.
     */
    private final HttpConnect mConnection;
    private int mLen = 0;

    public HttpHeadReader() {
        mConnection = new HttpConnect();
    }

    public HttpHeadReader(@NonNull HttpConnect conn) {
        mConnection = conn;
    }
    
    /**
     * Header-only parse: it stops at the blank line and leaves mBody unchanged, so httpBody()
     * still returns whatever an earlier parseHttpHeader call stored, or null.
     */
    public void parseHttpHeaderN(String stream) throws IOException{
        BufferedReader reader = new BufferedReader(new StringReader(stream));
        boolean haveLen = false;
        String line;
        String cookie = null;
        String mobileTwfid = null;
        
        while ((line = reader.readLine()) != null) 
        {
            // Trimming first means a line holding only spaces also counts as the blank separator
            // below.
            line = line.trim();
            if (line.startsWith("HTTP/1.")) 
            {
                String[] tok = line.split("\\s+");      
                // A status line such as "HTTP/1.1 302 Found" splits to [HTTP/1.1, 302, Found],
                // giving 302; a non-numeric code throws NumberFormatException.
                mStatusCode = Integer.parseInt(tok[1]);                
            } 
            else if (line.startsWith("Set-Cookie: ")) 
            {
                // Keeps the text after the first ": ", e.g. "TWFID=abc; path=/"; only the most
                // recent Set-Cookie line is held.
                String[] tok = line.split(": ");
                cookie = tok[1];
            } else if (line.startsWith("Location: ")) {
                String[] tok = line.split(": ");
                mLocation = tok[1];
            } else if (line.startsWith("Content-Length: ")) {
                String[] tok = line.split(": ");
                mLen = Integer.parseInt(tok[1]);
                haveLen = true;
            } else if (line.equals("")) {
                // 解析头部结束
                break;
            }
            // Runs after every following header line once any Set-Cookie has been seen, each time
            // using the most recent one.
            if (cookie != null) 
            {
                //判断是否有手机二次认证状态的twfid
                boolean hasMobileTwfid = false;
                //split input string半个分号, with
                //any amount of subsequent space characters; the cookie pair is the first piece,
                //the attributes after it (path, domain...) are no cookies
                String[] cps = { cookie.split(";\\s*")[0] };
                // Cookies are stored under the configured global host, not under a host taken from
                // this response.
                String host = (String)SettingManager
                        .getInstance().getGlobalValue("global_host");
                for (String cp : cps) {
                    String[] part = cp.split("=");
                    // Only a pair that splits into exactly two parts is stored. A value that
                    // contains '=' is skipped.
                    if (part.length == 2) {
                        mConnection.setCookie(host , part[0], part[1]);
                        if ("MOBILETWFID".equals(part[0]))
                        {
                            hasMobileTwfid = true;
                            mobileTwfid = part[1];
                        }

                    }
                }

                // With "MOBILETWFID=xyz" both names are set to xyz; with "TWFID=abc" the else
                // branch copies abc into MOBILETWFID, so after this block the two hold the same
                // value.
                if (hasMobileTwfid)
                {
                    mConnection.setCookie(host , "MOBILETWFID", mobileTwfid);
                    mConnection.setCookie(host , "TWFID", mobileTwfid);
                }
                else
                {
                    //保存原twfid到MOBILETWFID(与移动端服务端通用接口约定)
                    mConnection.setCookie(host , "MOBILETWFID",
                            mConnection.getCookie(host, "TWFID"));
                }
                // The TWFID read back here is whatever the store now holds, which may come from an
                // earlier response when this cookie line set some other name.
                String twfid = mConnection.getCookie(host , "TWFID");
                GlobalSettingUtils.updateTwfid(twfid);
            }

        }
    }
    /**
     * Runs the same header loop as parseHttpHeaderN, then reads the rest of the stream as the
     * body; it returns the body and also stores it in mBody.
     */
    public String parseHttpHeader(String stream) throws IOException{
        BufferedReader reader = new BufferedReader(new StringReader(stream));
        boolean haveLen = false;
        String line;
        String cookie = null;
        String mobileTwfid = null;
        
        while ((line = reader.readLine()) != null) 
        {
            line = line.trim();
            if (line.startsWith("HTTP/1.")) 
            {
                String[] tok = line.split("\\s+");      
                mStatusCode = Integer.parseInt(tok[1]);                
            } 
            else if (line.startsWith("Set-Cookie: ")) 
            {
                String[] tok = line.split(": ");
                cookie = tok[1];
            } else if (line.startsWith("Location: ")) {
                String[] tok = line.split(": ");
                mLocation = tok[1];
            } else if (line.startsWith("Content-Length: ")) {
                String[] tok = line.split(": ");
                mLen = Integer.parseInt(tok[1]);
                haveLen = true;
            } else if (line.equals("")) {
                // 解析头部结束
                break;
            }
            if (cookie != null) 
            {
                //判断是否有手机二次认证状态的twfid
                boolean hasMobileTwfid = false;
                //split input string半个分号, with
                //any amount of subsequent space characters; the cookie pair is the first piece,
                //the attributes after it (path, domain...) are no cookies
                String[] cps = { cookie.split(";\\s*")[0] };
                String host = (String)SettingManager
                        .getInstance().getGlobalValue("global_host");
                for (String cp : cps) {
                    String[] part = cp.split("=");
                    // For example, "a=b=c" splits into three parts and "a=" into one, because
                    // split drops the trailing empty string, so both are skipped.
                    if (part.length == 2) {
                        mConnection.setCookie(host , part[0], part[1]);
                        if ("MOBILETWFID".equals(part[0]))
                        {
                            hasMobileTwfid = true;
                            mobileTwfid = part[1];
                        }

                    }
                }

                if (hasMobileTwfid)
                {
                    mConnection.setCookie(host , "MOBILETWFID", mobileTwfid);
                    mConnection.setCookie(host , "TWFID", mobileTwfid);
                }
                else
                {
                    //保存原twfid到MOBILETWFID(与移动端服务端通用接口约定)
                    mConnection.setCookie(host , "MOBILETWFID",
                            mConnection.getCookie(host, "TWFID"));
                }
                String twfid = mConnection.getCookie(host , "TWFID");
                GlobalSettingUtils.updateTwfid(twfid);
            }

        }
        
        //读取http body
        char [] buf = new char[4096];
        int ret;
        StringBuilder sb = new StringBuilder();
        
        // The reader sits just past the blank line that ended the header, so the body starts on
        // the next line, and raw reads keep its line breaks. If no blank line existed, readLine
        // has already consumed everything and the body is empty.
        while ((ret = reader.read(buf, 0, 4096)) != (-1))
        {
            sb.append(buf , 0 , ret);
        }
        mBody = sb.toString();
        
        return mBody;
    }
    
    
    public int statusCode()
    {
        return mStatusCode;
    }
    
    public String httpBody()
    {
        return mBody;
    }
    
    public String httpLocation()
    {
        // Location is returned only for 301 and 302; any other code, including 303 or 307, gives
        // null even when the header was present.
        if (mStatusCode == HttpURLConnection.HTTP_MOVED_PERM || mStatusCode == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            return mLocation;
        }
        return null;
    }    



}
