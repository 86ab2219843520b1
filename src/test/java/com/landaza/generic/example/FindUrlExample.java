/*
 * Prints, for each key, the URL or error that DnsManager's callback reports, after pointing the
 * active network's DNS at a local server.
 */
package com.landaza.generic.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The README's example: asks DnsManager for the URLs of the keys given as -Dkeys=a,b,...
// Robolectric is the Android host; its network's DNS server is 127.0.0.1 (stubs/dnsmasq.conf).
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {

    @Test
    public void findUrls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Gives the active network a link whose only DNS server is the local one, so lookups that
        // read the network's DNS servers go there.
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setDnsServers(List.of(InetAddress.getByName("127.0.0.1")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), linkProperties);
        // Makes AsyncTask work run inline on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Keys are split on commas only, so any spaces around them stay part of each key.
        for (final String key : System.getProperty("keys", "").split(",")) {
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    System.out.println(key + ": " + url);
                }

                @Override
                public void onError(String message, int code) {
                    System.out.println(key + ": error " + code + " " + message);
                }
            });
            // Drains the main looper so callbacks posted there are printed before the next key is
            // looked up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
