/*
 * Resolves named service URLs by looking up TXT records on a configuration domain, with built-in
 * default URLs as a fallback. A single shared instance seeds a static map with defaults on first
 * use. findUrlFromDns answers from that map at once when it can, then always starts a background
 * TXT lookup. The lookup parses "key|value" records, merges them into the map when the requested
 * key has a value, and reports through the callback. The callback runs at most once per request,
 * and errors are reported only when nothing has been delivered yet.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * Created on the first getInstance call, which is also the only point where the defaults are
     * loaded.
     */
    private static DnsManager instance;
    /**
     * Static, so every instance shares it; values from DNS replace the defaults under the same
     * key.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Retries after the first attempt, so an unanswered domain is queried up to 11 times: 10, 9, …
     * down to 0.
     */
    private static final int retryCount = 10;

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }

        return instance;
    }

    /**
     * Even after a cache hit the DNS refresh still runs, so later calls can see newer values while
     * this caller gets the cached one.
     */
    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {
        // A one-element array lets the anonymous callback read a flag that this method sets.
        final Boolean[] completionCalled = {false};

        if (cache.get(key) != null) {
            completionCalled[0] = true;
            callback.onUrlFound(cache.get(key));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> newUrls) {
                // An empty value counts as missing, so a record with only a key never replaces a
                // cached URL.
                if (newUrls.containsKey(key) && !TextUtils.isEmpty(newUrls.get(key))) {
                    // Merges every key from the refresh, not just the requested one, but only when
                    // the requested key resolved.
                    updateCache(newUrls);
                    if (!completionCalled[0]) {
                        callback.onUrlFound(newUrls.get(key));
                    }
                } else if (!completionCalled[0]) {
                    // Code -2 means connected but the key is absent; -1 means no network.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, key, "config.portal.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        // The lookup runs off the main thread, and onRefreshFinished is called back on it via
        // onPostExecute.
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "config.portal.example"));
    }

    /**
     * Builds the fallback URLs and merges them through the same path that DNS results use.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> newUrls = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            newUrls.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            newUrls.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            newUrls.put(SERVER_URL, "https://www.portal.example/");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            newUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            newUrls.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            newUrls.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }

        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            newUrls.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }

        updateCache(newUrls);
    }

    private static void updateCache(Map<String, String> newUrls) {
        // Existing keys are overwritten, and keys absent from newUrls keep their current values.
        cache.putAll(newUrls);
    }

    /**
     * The Pair carries the Context first and the domain to query second.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... messages) {
            String domain = messages[0].second;

            if (domain == null) {
                return new HashMap<>();
            }

            List<String> rawRecords = lookupForTXT(messages[0].first, domain, retryCount);
            // Null comes back when the domain has three characters or fewer.
            if (rawRecords == null) {
                return new HashMap<>();
            }

            Map<String, String> records = new HashMap<>();

            // Each TXT record is expected as "key|value"
            for (String rawRecord : rawRecords) {
                String[] record = rawRecord.replace("\"", "").split("\\|");

                // Happens for input like "|", because split drops trailing empty strings and
                // returns an empty array.
                if (record.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + rawRecord);
                    continue;
                }

                // "key|" or "key" yields a single element, which is stored with an empty value.
                if (record.length < 2) {
                    records.put(record[0], "");
                    continue;
                }

                records.put(record[0], record[1]);
            }

            return records;
        }

        @Override
        protected void onPostExecute(Map<String, String> records) {
            super.onPostExecute(records);

            // The map may be empty when every attempt failed.
            mRefreshDnsCallback.onRefreshFinished(records);
        }

        private List<String> lookupForTXT(Context context, String toResolve, int numberOfRetry) {
            Log.i("DNS", "performLookup for " + toResolve);

            // Lengths of three characters or fewer are rejected without querying.
            if (toResolve.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> responses = new ArrayList<>();
            // A fresh cache is used for each attempt and cleared below, so a retry never reuses an
            // earlier answer.
            Cache cache = new Cache();

            try {
                Lookup lookup = new Lookup(toResolve, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);

                // run returns null when the lookup fails, which leaves responses empty and
                // triggers a retry.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);

                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        responses.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();

            // Retry while nothing was found and retries remain
            if (responses.isEmpty() && numberOfRetry > 0) {
                // Recursion depth is bounded by numberOfRetry. Once it reaches 0, an empty list is
                // returned instead.
                return lookupForTXT(context, toResolve, numberOfRetry - 1);
            }

            return responses;
        }
    }
}
