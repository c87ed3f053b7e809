package com.telmebex.apihelper;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmebex.SdkHost;
import com.telmebex.apihelper.bean.User;
import com.telmebex.util.SdkUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    /** Keeps which of the three outcomes arrived, and with what. */
    static final class Outcome<T> extends MyRequestCallBack<T> {
        /**
         * Set last in every callback, so a waiting loop that sees kind non-null can then read the
         * value that came with it.
         */
        final AtomicReference<String> kind = new AtomicReference<>();
        volatile Object value;

        @Override
        public void onSuccess(T t) {
            value = t;
            kind.set("success");
        }

        @Override
        public void onFailure(String error) {
            value = error;
            kind.set("failure");
        }

        @Override
        public void onError(String error) {
            value = error;
            kind.set("error");
        }
    }

    @Test
    public void jsonParserReadsMissingKeysAndBadTextAsEmpty() throws Exception {
        // Text that is not JSON and null both give null instead of throwing, and the readers below
        // take that null object and answer false, "" or 0.
        assertNull(JsonParserUtil.getJsonObject("not json"));
        assertNull(JsonParserUtil.getJsonObject(null));
        assertFalse(JsonParserUtil.isResponseOk(null));
        assertEquals("", JsonParserUtil.getResultValue(null));
        assertEquals(0, JsonParserUtil.getInt(null, "registered"));

        // An ok reply has retval "ok" and carries its payload under retinfo, which getResultInfo
        // hands back as text that must be parsed again.
        JSONObject ok = JsonParserUtil.getJsonObject(
                "{\"retval\":\"ok\",\"retinfo\":{\"sms_id\":\"s1\",\"registered\":1}}");
        assertTrue(JsonParserUtil.isResponseOk(ok));
        assertEquals("", JsonParserUtil.getErrorInfo(ok));
        JSONObject info = JsonParserUtil.getJsonObject(JsonParserUtil.getResultInfo(ok));
        assertEquals("s1", JsonParserUtil.getString(info, "sms_id"));
        assertEquals(1, JsonParserUtil.getInt(info, "registered"));
        // Missing keys read as 0 for ints and "" for strings, so a caller cannot tell an absent
        // key from a zero or empty one.
        assertEquals(0, JsonParserUtil.getInt(info, "conflicted"));
        assertEquals("", JsonParserUtil.getString(info, "missing"));

        // A failed reply has the error code in retval, its message in reterr and no retinfo, so
        // getResultInfo gives "".
        JSONObject failed = JsonParserUtil.getJsonObject("{\"retval\":\"E_SESSION\",\"reterr\":\"gone\"}");
        assertFalse(JsonParserUtil.isResponseOk(failed));
        assertEquals("E_SESSION", JsonParserUtil.getResultValue(failed));
        assertEquals("gone", JsonParserUtil.getErrorInfo(failed));
        assertEquals("", JsonParserUtil.getResultInfo(failed));
    }

    @Test
    public void signatureCoversSortedRawParamsAndSecret() throws Exception {
        // LinkedHashMap keeps phone before app_key_id, which lets the asserts show that signing
        // sorts the keys while getParams keeps map order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", "86_1 2");
        params.put("app_key_id", "k");
        // Keys sorted, pairs joined raw as key=value with "&", the secret appended, then MD5 hex:
        // here "app_key_id=k&phone=86_1 2secret", with the space left as it is.
        assertEquals(SdkUtil.md5Hex("app_key_id=k&phone=86_1 2secret"),
                NetworkUtil.getAppSignature(params, "secret"));
        // The query string keeps insertion order and URL-encodes values, so the space becomes "+".
        assertEquals("phone=86_1+2&app_key_id=k", NetworkUtil.getParams(params));
        // A null value is sent as an empty one.
        params.put("nickname", null);
        assertTrue(NetworkUtil.getParams(params).endsWith("&nickname="));

        String nonce = NetworkUtil.getRandomString(16);
        assertTrue(nonce.matches("[A-Za-z0-9]{16}"));
    }

    @Test
    public void parseGsonFillsTheBeanOrReportsParseError() {
        Outcome<User> parsed = new Outcome<>();
        parsed.parseGson("{\"sessionid\":\"abc\",\"user_id\":\"7\"}", User.class);
        assertEquals("abc", ((User) parsed.value).getSessionid());

        Outcome<User> broken = new Outcome<>();
        // Truncated JSON does not throw: the callback reports onError with E_PARSE_GSON.
        broken.parseGson("[1,2", User.class);
        assertEquals("error", broken.kind.get());
        assertEquals(ApiConstant.E_PARSE_GSON, broken.value);
    }

    @Test
    public void volleyRoutesOkServerErrorAndTransportFailure() {
        String stats = SdkHost.server().statisticsHost();
        String api = SdkHost.server().apiHost();
        VolleyRequest volley = new VolleyRequest(RuntimeEnvironment.getApplication());

        Outcome<String> ok = new Outcome<>();
        volley.getAsString(stats + "action=probe", ok);
        Outcome<String> serverError = new Outcome<>();
        volley.getAsString(api + "smssend?app_key_id=other", serverError);
        Outcome<String> transport = new Outcome<>();
        // A request that cannot connect at all must come back through onFailure, apart from server
        // errors.
        volley.getAsString("http://127.0.0.1:1/sdk/v1/smssend?", transport);
        Outcome<Object> emptyInfo = new Outcome<>();
        // The statistics reply has no retinfo, so getAsGson is expected to answer onSuccess with
        // null instead of a parse error.
        volley.getAsGson(stats + "action=probe", User.class, emptyInfo);

        // All four requests are in flight together; replies are delivered on the main looper,
        // which idleUntil keeps running for up to ten seconds.
        idleUntil(() -> ok.kind.get() != null && serverError.kind.get() != null
                && transport.kind.get() != null && emptyInfo.kind.get() != null, 10000);
        assertEquals("success", ok.kind.get());
        assertNotNull(JsonParserUtil.getJsonObject((String) ok.value));
        assertEquals("error", serverError.kind.get());
        assertEquals(ApiConstant.E_APP_INVALID_KEY_SECRET, serverError.value);
        assertEquals("failure", transport.kind.get());
        assertEquals("success", emptyInfo.kind.get());
        assertNull(emptyInfo.value);
    }
}
