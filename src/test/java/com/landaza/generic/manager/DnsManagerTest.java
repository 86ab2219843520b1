/*
 * Checks DnsManager's URL lookups under Robolectric: a built-in value comes at once, and values
 * from DNS come once the main looper is idled and are then served from the cache. Missing keys and
 * a lost network give error callbacks with codes -2 and -1. Each test records callback output in
 * results, in call order.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

// Needs stubs/dnsmasq.conf served on 127.0.0.1 (see README)
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The singleton and its static cache outlive a test, so both are reset, or earlier lookups
        // would leak into later results.
        ReflectionHelpers.setStaticField(DnsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DnsManager.class, "cache", new HashMap<String, String>());
        // Runs AsyncTask work inline, so only work posted to the main looper waits for lookupEnds.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), linkProperties);
    }

    private void find(String key) {
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                results.add(url);
            }

            @Override
            public void onError(String message, int code) {
                // Errors are recorded as the code, a space, then the message, to match the
                // expected strings.
                results.add(code + " " + message);
            }
        });
    }

    private void lookupEnds() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void builtInUrlComesBeforeTheLookupEnds() {
        find(DnsManager.SERVER_URL);
        assertEquals(List.of("https://www.portal.example/"), results);
        lookupEnds();
        // Still one entry: finishing the lookup sends no second callback for this key.
        assertEquals(1, results.size());
    }

    @Test
    public void urlFromDnsComesWhenTheLookupEndsThenFromTheCache() {
        find("paymentUrl");
        // A key with no built-in value gets nothing until the lookup ends.
        assertEquals(List.of(), results);
        lookupEnds();
        // These now come straight from the cache, and SERVER_URL's DNS value replaces the built-in
        // one seen in the first test.
        find(DnsManager.SERVER_URL);
        find(DnsManager.MY_ACCOUNT_URL);
        assertEquals(List.of("https://pay.portal.example/", "https://dns.portal.example/",
                "https://www.portal.example/page.php?id=-200"), results);
    }

    @Test
    public void keyMissingOrWithoutValueIsAnError() {
        find("unknownKey");
        find("emptyUrl");
        lookupEnds();
        assertEquals(List.of(
                "-2 " + context.getString(R.string.dns_missing_url, "unknownKey", "config.portal.example"),
                "-2 " + context.getString(R.string.dns_missing_url, "emptyUrl", "config.portal.example")), results);
    }

    @Test
    public void offlineIsAnError() {
        // With no active network info, the request fails with code -1 and the no-internet message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        find("unknownKey");
        lookupEnds();
        assertEquals(List.of("-1 " + context.getString(R.string.networking_noInternet_message)), results);
    }
}
