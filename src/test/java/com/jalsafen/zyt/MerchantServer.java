/*
 * Gives tests two ways to reach the server through the app's client. post sends a form through
 * HttpUtil.post. register goes through the verification code, the identity check, a multipart
 * completion and a login, and returns the parsed LoginBean. The host in these URLs is never
 * reached, since once serverBase is set only the path counts, as HttpUtilTest checks.
 */
package com.jalsafen.zyt;

import com.google.gson.Gson;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.http.HttpRequest;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.zyt.okhttp.responseBean.LoginBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registers merchants and posts to the stand-in back end through the app's own client classes. */
final class MerchantServer {
    static String post(String path, String... kv) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // kv alternates names and values. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a repeated name keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // Every call sends an empty login key.
        return HttpUtil.post(p, "", "https://app.service.example" + path);
    }

    static LoginBean register(String phone, String password) throws Exception {
        JsonResponseParser.parseVerifyCode(post("/mes/murc/svc", "pn", phone));
        JsonResponseParser.checkResult(post("/mes/murc/checkInfo", "pn", phone, "IDUN", "张三", "IDN", "11010519491231002X", "IDA", "北京市", "cn", "张三商行"));
        HttpRequest complete = new HttpRequest("https://app.service.example/mes/murc/complete", "android");
        List<HttpRequest.NameValuePair> form = new ArrayList<HttpRequest.NameValuePair>();
        form.add(complete.new NameValuePair("pn", phone));
        form.add(complete.new NameValuePair("lp", password));
        form.add(complete.new NameValuePair("bcn", "6222020200112233446"));
        complete.setFormParams(form);
        // One empty temp file serves as all three photos, IDF, IDB and IDH.
        File photo = File.createTempFile("idcard", ".jpg");
        Map<String, String> photos = new HashMap<String, String>();
        for (String name : new String[] { "IDF", "IDB", "IDH" }) {
            photos.put(name, photo.getPath());
        }
        complete.setIdPhotoParams(photos);
        JsonResponseParser.checkResult(complete.execute().body);
        // The final login supplies the cn, llk and oc that tests store in AppContext.
        return new Gson().fromJson(post("/mobilelr/login.json", "username", phone, "password", password), LoginBean.class);
    }

}
