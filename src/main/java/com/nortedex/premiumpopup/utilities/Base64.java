package com.nortedex.premiumpopup.utilities;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * The transport form of the parameter dictionaries passed to and from the web pages: a JSON
 * object as UTF-8 text, Base64 encoded.
 */
public class Base64 {
    static final String encoding = "UTF-8";

    public static String jsonStringFromDictionary(JSONObject jsonObject) {
        String jsonString;
        jsonString = jsonObject.toString();
        //Base64 encode
        byte[] byteCode = new byte[0];
        try {
            byteCode = jsonString.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return android.util.Base64.encodeToString(byteCode, android.util.Base64.DEFAULT);
    }

    public static JSONObject dictionaryFromBase64String(String base64String) {
        byte[] byteCode = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
        JSONObject paramsJson = null;
        try {
            paramsJson = new JSONObject(new String(byteCode, encoding));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsJson;
    }
}
