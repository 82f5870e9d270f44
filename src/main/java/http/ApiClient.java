/*
 * Sends GET and POST requests described by JSON text through OkHttpManager and passes the response
 * text to Lua callbacks by integer id. buildSignedBody builds POST bodies: it copies selected
 * fields, signs them with an MD5 of a key-sorted flattening from buildSignString, and then appends
 * device and install fields that the signature does not cover. Calls are asynchronous. Success
 * goes to cb, while failures and non-2xx responses go to expcb only when it is positive. Without a
 * manager instance, both request methods return and no callback runs.
 */
package http;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import game.AppUtils;
import game.MyFirebaseMessagingService;
import game.Rummy;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {


    /**
     * Produces lowercase hex with two digits per byte, so bytes {0x0A, 0xFF} give "0aff". A null
     * or empty array returns null, not an empty string.
     */
    private static String toHex(byte[] bArray) {


        StringBuilder sb = new StringBuilder("");


        if (bArray != null && bArray.length > 0) {


            for (int i = 0; i < bArray.length; i++) {


                // Masking with 0xFF turns a negative byte such as -1 into 255, which avoids a
                // sign-extended "ffffffff".
                String sTemp = Integer.toHexString(0xFF & bArray[i]);


                // Single-digit values get a leading zero so that every byte takes two characters.
                if (sTemp.length() < 2)


                    sb.append(0);


                sb.append(sTemp);


            }





            return sb.toString();


        }


        return null;


    }

    /**
     * Hashes the UTF-8 bytes of txt into 32 hex characters. On any exception, including a null
     * txt, it prints the trace and returns the empty string.
     */
    private static String md5(String txt) {


        String output = "";


        try {


            byte[] bb = txt.getBytes("utf-8");


            MessageDigest md = MessageDigest.getInstance("MD5");


            md.update(bb);


            output = toHex(md.digest());


        } catch (Exception e) {


            e.printStackTrace();

        }

        return output;


    }

    // Flattens the parameters into a key-sorted string used as the signature input.
    private static String buildSignString(Object param, String mkey, int appId)

    {


        String text = "";



        // Null and Boolean values add nothing, so a true/false field never changes the signature.
        if (param == null || param instanceof Boolean) {


            text = text + "";


        }

        else if (param instanceof String

                || param instanceof Number

                || param instanceof Double) {


            // Each scalar is prefixed with the literal and mkey after every non-alphanumeric
            // character is dropped, so with mkey "k" the value -1.5 becomes "YHk15".
            text = "YH" + mkey + param.toString().replaceAll("[^a-zA-Z0-9]", "");


        } else if (param instanceof JSONObject) {


            JSONObject map = (JSONObject) param;


            // The sig entry is removed from the passed map itself, so the caller's object loses it
            // and an earlier signature is never signed.
            if (map.containsKey("sig")) map.remove("sig");



            List<String> keys = new ArrayList<>();


            for (String key : map.keySet()) {


                keys.add(key);


            }



            // Sorting makes the result independent of map order, so {b:"x", a:2} with mkey "k"
            // gives "a=YHk2b=YHkx".
            Collections.sort(keys);


            for (int i = 0; i < keys.size(); i++) {


                String key = keys.get(i);


                // Nested objects and arrays recurse, and their flattening follows the key with no
                // separator.
                text = text + key + "=" + buildSignString(map.get(key), mkey, appId);


            }



        } else if (param instanceof JSONArray) {


            JSONArray arr = (JSONArray) param;


            for (int i = 0; i < arr.size(); i++) {


                // Arrays use the element index as the key, so ["p","q"] gives "0=YHkp1=YHkq".
                text = text + i + "=" + buildSignString(arr.get(i), mkey, appId);


            }

        }



        // Any type not matched above contributes the empty string.
        return text;


    }

    /**
     * param is JSON with url and timeout, and the callbacks run on OkHttp's dispatcher thread.
     */
    public static void requestGet(String param, final int cb, final int expcb) {
        Call call = OkHttpManager.getCall(param);
        // Before getInstance or after shutdown there is no manager, so the request is dropped and
        // no callback fires.
        if (null == call) {
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Only positive ids are invoked, so an expcb of 0 or below means there is no error
                // handler.
                if (expcb > 0)
                    AppUtils.invokeLuaCallback(expcb, exception.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String data = "";
                if (body != null) {
                    // The body is read before the status check, so the text of an error response
                    // also reaches expcb.
                    data = body.string();
                }
                if (response.isSuccessful()) {
                    AppUtils.invokeLuaCallback(cb, data);
                } else {
                    if (expcb > 0) {
                        AppUtils.invokeLuaCallback(expcb, data);
                    }
                }
            }
        });
    }



    public static void requestPost(String text, final int cb, final int expcb)
    {
        // The text is parsed here for the signed fields and again by postWithTimeouts for url and
        // timeouts. Unparsable text throws on the caller's thread, and the body is built even when
        // the call is then dropped.
        Call call = OkHttpManager.postWithTimeouts(text, buildSignedBody(JSON.parseObject(text)));
        if (null == call) {
            return;
        }
        call.enqueue(new Callback() {

            @Override

            public void onFailure(Call call, IOException exception) {

                if(expcb>0) {


                    AppUtils.invokeLuaCallback(expcb, exception.getLocalizedMessage());


                }

            }



            @Override


            public void onResponse(Call call, Response response)


                    throws IOException {


                ResponseBody body = response.body();


                String data ="";


                if (body != null) {


                    data = body.string();


                }


                if (response.isSuccessful()) {

                    AppUtils.invokeLuaCallback(cb, data);

                } else {


                    if (expcb > 0)

                        AppUtils.invokeLuaCallback(expcb, data);

                }

            }



        });


    }
    /**
     * params supplies time, version and mtkey. sesskey and uid are copied only when present, and
     * params is copied as param only when non-null.
     */
    public static RequestBody buildSignedBody(JSONObject params) {
        int appId = AppUtils.getAppId();
        String mtkey = params.getString("mtkey");

        JSONObject payload = new JSONObject();



        payload.put("time", params.get("time"));


        payload.put("version", params.get("version"));





        // appid comes from AppUtils rather than from params.
        payload.put("appid", appId);





        if (params.containsKey("sesskey"))


            payload.put("sesskey", params.get("sesskey"));





        if (params.containsKey("uid"))


            payload.put("uid", params.get("uid"));





        // mtkey is signed as a field and also serves as the per-value prefix key in
        // buildSignString.
        payload.put("mtkey", mtkey);





        if (params.containsKey("params") && params.get("params") != null)


            payload.put("param", params.get("params"));


        // The signature covers only the fields put so far, flattened in the key order appid,
        // mtkey, param, sesskey, time, uid, version.
        String sig = md5(buildSignString(payload, mtkey, appId));
        payload.put("sig", sig);

        // Fields added from here on come after signing, so they can change without affecting sig.
        payload.put("gaId", AppUtils.getGaid());
        payload.put("afId", AppUtils.getAppsFlyerUid());
        payload.put("refUrl", AppUtils.getReferrer());
        payload.put("firebasetoken", MyFirebaseMessagingService.token);
        payload.put("deviceid", AppUtils.getDeviceIdValue());
        payload.put("devname", AppUtils.getModel());
        payload.put("device_model", AppUtils.getModel());
        payload.put("device_brand", AppUtils.getBrand());
        payload.put("os", Build.PRODUCT);
        payload.put("sysversion", AppUtils.getOsVersion());
        payload.put("organic", AppUtils.getInstallType());
        // organic and AfGoogle carry the same getInstallType value.
        payload.put("AfGoogle", AppUtils.getInstallType());
        payload.put("appName", AppUtils.getAppName());
        payload.put("gclid", AppUtils.getGclid());
        payload.put("invite_code", AppUtils.getInviteCode());
        payload.put("firebaseId", Rummy.installationId);

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The media type sets Content-Type, and because postWithTimeouts uses the main client,
        // this body is then gzip-compressed by GzipInterceptor.
        return RequestBody.create(payload.toString(), JSON);
    }

}
