/*
 * Drives YZBSdk account calls against the stub server from SdkHost: app registration and its
 * stored uuid, the SMS, verify, register, login and logout sequence, and how server failures map
 * to SDK error codes. Most calls finish asynchronously, so each step waits with idleUntil until a
 * Result field is set or a code shows up in the infos or errors list of Codes. tearDown destroys
 * the factory and puts the static country code back to China, because one test changes it and the
 * static value would otherwise carry into later tests.
 */
package com.telmebex.yzbsdk;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmebex.SdkHost;
import com.telmebex.SdkHost.Codes;
import com.telmebex.SdkHost.Result;
import com.telmebex.apihelper.ApiConstant;
import com.telmebex.util.PrefsCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SdkApiServer server;
    private YZBSdk sdk;
    private Codes codes;

    @Before
    public void setUp() {
        server = SdkHost.server();
        Context context = RuntimeEnvironment.getApplication();
        sdk = YZBSdkFactory.getInstance().getYZBSdkInstance(context, "account");
        codes = new Codes(sdk);
    }

    @After
    public void tearDown() {
        YZBSdkFactory.destroyInstance();
        ApiConstant.VALUE_COUNTRY_CODE = ApiConstant.VALUE_COUNTRY_CODE_CHINA;
    }

    @Test
    public void registerAppKeepsUuidAndReportsNewUserOnce() {
        PrefsCache prefs = PrefsCache.getInstance(RuntimeEnvironment.getApplication());
        // With the stored uuid removed, the first registerApp has to create a new uuid. A length
        // of 36 matches the hyphenated UUID text form.
        prefs.remove(PrefsCache.KEY_UUID);
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        String uuid = prefs.getString(PrefsCache.KEY_UUID);
        assertEquals(36, uuid.length());
        // A second registration reuses the stored uuid instead of replacing it.
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        assertEquals(uuid, prefs.getString(PrefsCache.KEY_UUID));

        // Three reports are expected for this uuid: one "registerapp" per call and a single
        // "newuser" from the first call only. They are sorted before comparing because the test
        // does not rely on the order in which they reach the server.
        idleUntil(() -> SdkHost.reportActions("uuid", uuid).size() == 3, 5000);
        List<String> actions = SdkHost.reportActions("uuid", uuid);
        Collections.sort(actions);
        assertEquals(Arrays.asList("newuser", "registerapp", "registerapp"), actions);
        // The most recent report received by the server carries the app key passed to registerApp.
        assertEquals(SdkHost.KEY, server.reports().get(server.reports().size() - 1).get("appkey"));
    }

    @Test
    public void phoneAccountFromSmsToLogout() {
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        String phone = "13800000001";

        Result sms = new Result();
        sdk.requestSms(phone, sms);
        idleUntil(() -> sms.success != null, 5000);
        // Right after a successful request, a second SMS request for the same number reports error
        // 1.
        sdk.requestSms(phone, new Result());
        idleUntil(() -> codes.errors.contains(1), 5000);

        // Registering before the code is verified reports error 9, and verifying with a wrong code
        // reports error 4.
        sdk.register(phone, "nick", new Result());
        idleUntil(() -> codes.errors.contains(9), 5000);
        sdk.verifySms(sms.success, "wrong", new Result());
        idleUntil(() -> codes.errors.contains(4), 5000);

        // The server keys codes by the country prefix plus the number, and the default country
        // here gives "86_".
        String code = server.smsCode("86_" + phone);
        Result verified = new Result();
        sdk.verifySms(sms.success, code, verified);
        idleUntil(() -> verified.success != null, 5000);
        // A successful verification of a number that is not yet registered posts no info code.
        assertTrue(codes.infos.isEmpty());

        Result registered = new Result();
        sdk.register(phone, "nick", registered);
        idleUntil(() -> registered.success != null, 5000);
        // The value that register succeeds with is the session id the sdk now holds.
        assertEquals(registered.success, sdk.getSessionId());
        assertNotNull(sdk.getUserNumber());
        // Once the number is registered, a second register reports error 3, and verifying the code
        // again posts info 2 instead.
        sdk.register(phone, "nick", new Result());
        idleUntil(() -> codes.errors.contains(3), 5000);
        sdk.verifySms(sms.success, code, new Result());
        idleUntil(() -> codes.infos.contains(2), 5000);

        Result login = new Result();
        sdk.userLogin(phone, sdk.getUserNumber(), login);
        idleUntil(() -> login.success != null, 5000);
        assertEquals(login.success, sdk.getSessionId());
        sdk.userLogout(login.success, new Result());
        idleUntil(() -> codes.infos.contains(4), 5000);
        // Reading the sequence step by step: a successful register posts 3, the repeat verify
        // posts 2, login posts 1 and logout posts 4.
        assertEquals(Arrays.asList(3, 2, 1, 4), codes.infos);
        assertEquals(Arrays.asList(1, 9, 4, 3), codes.errors);

        Result loggedOut = new Result();
        // Logging out a second time with the same session fails with E_SESSION through the Result.
        sdk.userLogout(login.success, loggedOut);
        idleUntil(() -> loggedOut.error != null, 5000);
        assertEquals("E_SESSION", loggedOut.error);
    }

    @Test
    public void serverErrorsMapToSdkErrors() {
        sdk.registerApp(SdkHost.KEY, SdkHost.SECRET);
        // A number that is not a valid phone number reports error 10.
        sdk.register("not-a-phone", "nick", new Result());
        idleUntil(() -> codes.errors.contains(10), 5000);

        // Changing the country code moves the SMS code from the "86_" key to the "1_" key, as the
        // next two assertions check.
        sdk.setCountryCode("1_");
        Result sms = new Result();
        sdk.requestSms("5550000001", sms);
        idleUntil(() -> sms.success != null, 5000);
        assertNotNull(server.smsCode("1_5550000001"));
        assertNull(server.smsCode("86_5550000001"));

        Result login = new Result();
        sdk.userLogin("5550000001", "1", login);
        idleUntil(() -> login.error != null, 5000);
        assertEquals("E_USER_NOT_EXISTS", login.error);

        // After registering with a wrong secret, both requestSms and userLogin report error 8, one
        // each.
        sdk.registerApp(SdkHost.KEY, "wrong-secret");
        sdk.requestSms("5550000002", new Result());
        sdk.userLogin("5550000002", "1", new Result());
        idleUntil(() -> codes.errors.size() == 3, 5000);
        assertEquals(Arrays.asList(10, 8, 8), codes.errors);

        // The count is checked without waiting, so with null credentials requestSms reports error
        // 8 before it returns.
        sdk.registerApp(null, null);
        sdk.requestSms("5550000003", new Result());
        assertEquals(Collections.frequency(codes.errors, 8), 3);
    }
}
