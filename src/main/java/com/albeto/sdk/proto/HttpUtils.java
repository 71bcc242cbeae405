/*
 * Verifies a device serial triple and an app customer key against a remote service, and holds the
 * resulting flags and access token in one shared instance. checkSn and checkCustomer each post a
 * form through HttpHelper to a path carrying a timestamp and an MD5 signature, then set state from
 * substring tests on the reply. A failed or errcode-1000 reply starts a grace period whose
 * first-failure time is kept in SharedPreferences, and while it lasts the check counts as passed;
 * any valid reply clears that record. verifyAppKey is the entry point for serials: it answers from
 * its cache or starts checkSn on another thread, and isAllowed reads the outcome later.
 */
package com.albeto.sdk.proto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class HttpUtils {

    public final String TAG = "HttpUtils";
    //===================================for httpReq=============================================
    public final static String SN_KEY = "sn";
    public final static String SSN_KEY = "ssn";
    public final static String SW_VERSION_KEY = "swVersion";
    public final static String OPERATION_KEY = "operation";
    public final static String DATA_KEY = "data";
    public final static String TOKEN_KEY = "token";
    public final static String EXPIRE_KEY = "expire";
    public final static String SLASH = "/";
    public final static String DEVICE_PATH = SLASH + "recorder" + SLASH + "device" + SLASH;
    public final static String CHECK_SN_PATH = DEVICE_PATH + "checkSn";
    public final static String CHECK_CUSTOMER_PATH = DEVICE_PATH + "checkCustomer";
    public final static String SAVE_OPERATION_PATH = DEVICE_PATH + "saveOperation";
    public final String EMPTY_STRING = "";
    public final String EMPTY_STRING_2 = "";

    public final String APP_ID = "<API_KEY>";
    public final String SECRET_KEY = "<SECRET_KEY>";
    /**
     * Set only by checkSn when the server confirms the serial, and cleared by reset.
     */
    public boolean snVerified = false;
    public boolean customerVerified = false;
    /**
     * Set by verifyAppKey as soon as a check starts and kept during the offline grace period, so
     * isAllowed is already true before any reply arrives.
     */
    public boolean checkPending = false;
    public boolean customerAllowed = false;

    public String checkedSn;
    public String checkedSsn;
    public String checkedSwVersion;

    public String appKey;
    public String token;
    /**
     * Token lifetime in seconds, counted from tokenTime, which is also in seconds; 0 makes
     * getToken treat the token as expired.
     */
    public long tokenExpire = 0L;
    public long tokenTime;
    public Context context;
    /**
     * Characters Uri.encode leaves unescaped, so the '/', '?', '&' and '=' of the built path and
     * query survive encoding.
     */
    public final static String URI_SAFE_CHARS = "~!@#$%^&*()_+:|\\=-,./?><;'][";
    public final String PREFS_NAME = "tnt_record_sdk";
    public final String FAIL_PREF_KEY = "tnt_record_sdk_fail";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, the length of the offline
     * grace period.
     */
    public final long FAIL_RETRY_MILLIS = 7L * 24 * 60 * 60 * 1000;
    public final static String RECORDER = "recorder";
    public final static String DEVICE = "device";
    public final static String PACKAGE_NAME_KEY = "packageName";
    public final static String APP_KEY_KEY = "appKey";
    public final static boolean ALLOW_ALL = true;
    public static HttpUtils instance = null;
    public final ArrayList<String> signatures = new ArrayList<>();

    {
        signatures.add("WbOY5/rYgwHmPLuFB9MV5alJE0nOwdHZDEUcTmMrph3w9NfBcnZfBw==");
        signatures.add("vsHP3ebfGMxw8REL1r9hyLf1ebPhmEltf47/Ev3l6mb/xe0gEtOM0g==");
        signatures.add("AXoojPLLzNXsmpzq3WoZKJYWdJuoePQg79CMUg/WPje6Ae24YMu3Tg==");
        signatures.add("iofM89gEH0s4CYKZz/LaJlstY4Xg31Kllf6Q5QNXB1q5hhmSdIBgCA==");
        signatures.add("OdyGVY8i/J02ujDpR8BuCU0u2xlzPlHh6WSVR4AImINaT0f9ALYbpA==");
        signatures.add("H+aaRmjm/q+dh9Mv8NkdQZsA10gWHCpPJ4J6D4sCeMIMhUOdJIXfKg==");
        signatures.add("gHdEUckBJETKkXY4WspejbrIkTNjcLZ6qD6PYHDbhXNtun1bAUMbbw==");
        signatures.add("oyQdem5379/03K2sC0sT7WDUgrWeUK7bPUZl5Z7Zazsv4zRQ1QiMJw==");
    }

    public HttpUtils() {
    }

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both passed the first check from each creating one.
     */
    public static HttpUtils getInstance() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils();
                }
            }
        }
        return instance;
    }

    public boolean verifyContext(Context context, String appKey) {
        return true;
    }

    /**
     * Blocking network call, so it must not run on the main thread; it resets and refills
     * customerVerified, customerAllowed, appKey and the token from the reply.
     */
    public final void checkCustomer(Context context, String appKey) {
        String packageName = context.getPackageName();
        String realUrl = buildUrl(CHECK_CUSTOMER_PATH);
        Map<String, String> parms = new ArrayMap<>();
        parms.put(PACKAGE_NAME_KEY, packageName);
        parms.put(APP_KEY_KEY, appKey);
        String result = HttpHelper.postForm(context, realUrl, parms);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null result or errcode 1000 counts as a failed check and goes to the grace-period
        // logic rather than a rejection.
        if (result == null || result.contains("\"errcode\":1000,")) {
            // The stored value is now / 2 − 6666, and this read adds 6666 and doubles, giving back
            // the first failure time to within a millisecond; with no stored key the default gives
            // (−9999 + 6666) × 2 = −6666, which marks the first failure.
            long failTime = prefs.getLong(FAIL_PREF_KEY, -9999L) + 6666L;
            failTime *= 2;
            long nowTime = System.currentTimeMillis();
            // Allowed while less than seven days have passed since the first recorded failure, or
            // on the first failure itself, which stores the current time; after seven days the
            // check is refused.
            if ((nowTime > failTime && nowTime - failTime < FAIL_RETRY_MILLIS) || failTime < 0) {
                if (failTime < 0) {
                    prefs.edit().putLong(FAIL_PREF_KEY, System.currentTimeMillis() / 2 - 6666L).apply();
                }
                customerAllowed = true;
                return;
            }
            customerAllowed = false;
            token = EMPTY_STRING;
            tokenExpire = 0L;
            return;
        }
        // Any real reply ends the grace period, so the next outage starts a fresh seven-day
        // window.
        if (prefs.contains(FAIL_PREF_KEY)) {
            prefs.edit().remove(FAIL_PREF_KEY).apply();
        }

        // The old token is cleared before parsing, so a rejected reply or one without token data
        // leaves no stale token behind.
        token = EMPTY_STRING;
        tokenExpire = 0L;
        // Success is a plain substring test, so the reply must contain exactly this text, with
        // errcode as the first key and no spaces.
        customerVerified = result.contains("{\"errcode\":0,");
        if (!customerVerified) {
            customerAllowed = false;
            return;
        }
        this.appKey = appKey;
        try {
            JSONObject root = new JSONObject(result);
            if (root.has(DATA_KEY)) {
                JSONObject data = root.getJSONObject(DATA_KEY);
                if (data.has(TOKEN_KEY)) {
                    token = data.getString(TOKEN_KEY);
                }
                if (data.has(EXPIRE_KEY)) {
                    tokenExpire = data.getLong(EXPIRE_KEY);
                }
                // Time of receipt in seconds; getToken measures the token's age from here.
                tokenTime = System.currentTimeMillis() / 1000;
            }
        } catch (Exception e) {
            BleLogger.error("checkCustomer", e, "checkCustomer result get Token info fail");
        }
    }

    public String getCustomerId() {
        return customerVerified ? appKey : EMPTY_STRING;
    }

    public String getToken() {
        // The token is returned while its age in seconds is below tokenExpire: with tokenTime 1000
        // and expire 3600 it is valid through second 4599, and from 4600 EMPTY_STRING_2 is
        // returned instead.
        if (System.currentTimeMillis() / 1000 - tokenTime < tokenExpire) {
            return token;
        }
        return EMPTY_STRING_2;
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isAllowed() {
        // True once a serial is confirmed, or while a check is pending or in its grace period.
        return snVerified || checkPending;
    }

    /**
     * Clears only the four flags; token, appKey and the cached serial triple are kept.
     */
    public void reset() {
        snVerified = false;
        customerVerified = false;
        checkPending = false;
        customerAllowed = false;
    }

    /**
     * Uses the instance's context field instead of a parameter, so that field must be assigned
     * before this is called; only a reply containing the errcode-0 text counts as success.
     */
    public boolean saveOperation(String operation) {
        String realUrl = buildUrl(SAVE_OPERATION_PATH);
        Map<String, String> parms = new ArrayMap<>();
        parms.put(OPERATION_KEY, operation);
        String result = HttpHelper.postForm(context, realUrl, parms);
        if (result == null) {
            return false;
        }
        return result.contains("{\"errcode\":0,");
    }

    /**
     * Returns false only for a null context or an empty field; otherwise it returns true at once,
     * either from the cache of the last confirmed triple or after starting checkSn in the
     * background, so true means the check passed or has started.
     */
    public boolean verifyAppKey(Context context, String sn, String ssn, String swVersion) {
        if (context == null || TextUtils.isEmpty(sn) || TextUtils.isEmpty(ssn) || TextUtils.isEmpty(swVersion)) {
            return false;
        }
        if (snVerified && Objects.equals(checkedSn, sn) && Objects.equals(checkedSsn, ssn) && Objects.equals(checkedSwVersion, swVersion)) {
            return true;
        }
        checkPending = true;
        BleLogger.info(TAG, "appKey is in the white list");
        ThreadUtils.runAsync(() -> checkSn(context, sn, ssn, swVersion));
        return true;
    }

    /**
     * MD5 hex of APP_ID, SECRET_KEY and the given text joined by commas, lowercased;
     * buildQueryParams signs only the timestamp.
     */
    public final String sign(String toSign) {
        return ByteUtils.md5HexUtf8(APP_ID + "," + SECRET_KEY + "," + toSign)
                .toLowerCase();
    }

    /**
     * Same failure and grace handling as checkCustomer, but it drives checkPending; on success it
     * records the triple so that verifyAppKey can answer later calls from the cache.
     */
    public final void checkSn(Context context, String sn, String ssn, String swVersion) {
        String realUrl = buildUrl(CHECK_SN_PATH);
        Map<String, String> parms = new ArrayMap<>();
        parms.put(SN_KEY, sn);
        parms.put(SSN_KEY, ssn);
        parms.put(SW_VERSION_KEY, swVersion);
        String result = HttpHelper.postForm(context, realUrl, parms);
        BleLogger.info(TAG, "result:" + result);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (result == null || result.contains("\"errcode\":1000,")) {
            long failTime = prefs.getLong(FAIL_PREF_KEY, -9999L) + 6666L;
            failTime *= 2;
            long nowTime = System.currentTimeMillis();
            if ((nowTime > failTime && nowTime - failTime < FAIL_RETRY_MILLIS) || failTime < 0) {
                if (failTime < 0) {
                    prefs.edit().putLong(FAIL_PREF_KEY, System.currentTimeMillis() / 2 - 6666L).apply();
                }
                checkPending = true;
                return;
            }
            checkPending = false;
            return;
        }
        if (prefs.contains(FAIL_PREF_KEY)) {
            prefs.edit().remove(FAIL_PREF_KEY).apply();
        }
        snVerified = result.contains("{\"errcode\":0,");
        if (!snVerified) {
            checkPending = false;
            return;
        }
        checkedSn = sn;
        checkedSsn = ssn;
        checkedSwVersion = swVersion;
    }

    /**
     * The whole path and query are encoded in one pass, keeping URI_SAFE_CHARS as they are; the
     * result holds only path and query.
     */
    public final String buildUrl(String path) {
        String url = Uri.encode(path + "?" + buildQueryParams(), URI_SAFE_CHARS);
        return url;
    }

    public final String buildQueryParams() {
        // One timestamp string, in seconds, is both sent and signed, so the sign parameter always
        // matches the timestamp sent with it.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        return "apikey=" + APP_ID + "&timestamp=" + timeStamp + "&sign=" + sign(timeStamp);
    }
}
