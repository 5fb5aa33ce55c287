/*
 * Checks DnsManager's answers under Robolectric: a default for SERVER_URL given at once, values
 * taken from DNS records after a refresh, and error codes for missing keys while connected (-2)
 * and offline (-1). Each test starts from a fresh singleton and an empty static cache, reset by
 * reflection. The helpers split a request from its completion: ask only starts the call and
 * collects callback results, while finishRefresh waits for the background lookups and then runs
 * the main-looper work that delivers them.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    /**
     * Domain named in the expected missing-URL error messages.
     */
    private static final String DOMAIN = "config-records.dns.example";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the static singleton and cache so no test sees URLs learned by an earlier one; this
     * depends on DnsManager keeping fields named instance and cache.
     */
    @Before
    public void restoreDefaults() throws Exception {
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void keyWithDefaultIsAnsweredAtOnceThenRefreshedFromRecords() throws Exception {
        // The default arrives before any background work has run.
        List<String> answers = ask(DnsManager.SERVER_URL);
        assertEquals(Collections.singletonList("https://www.member-portal.example/"), answers);
        finishRefresh();
        // The refresh does not call the earlier callback a second time; only the next request sees
        // the record value.
        assertEquals(1, answers.size());
        assertEquals(Collections.singletonList("https://config.member-portal.example/"), ask(DnsManager.SERVER_URL));
    }

    @Test
    public void keyOnlyInRecordsIsLookedUp() throws Exception {
        assertEquals(Collections.singletonList("https://config.member-portal.example/login"), find("loginUrl"));
    }

    @Test
    public void missingOrEmptyKeyIsAnErrorWhileConnected() throws Exception {
        // One full lookup runs first, so the later keys are checked after the records have been
        // fetched.
        find("loginUrl");
        // Each expected message is built from the same string resource, with the key and DOMAIN as
        // its arguments.
        assertEquals(Collections.singletonList("error -2 " + context.getString(R.string.dns_missing_url, "newsUrl", DOMAIN)), find("newsUrl"));
        assertEquals(Collections.singletonList("error -2 " + context.getString(R.string.dns_missing_url, "nobodyUrl", DOMAIN)), find("nobodyUrl"));
        assertEquals(Collections.singletonList("error -2 " + context.getString(R.string.dns_missing_url, "adsUrl", DOMAIN)), find("adsUrl"));
    }

    @Test
    public void missingKeyOfflineIsNoInternet() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as disconnected Wi-Fi, so a missing key yields code -1
        // instead of -2.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(Collections.singletonList("error -1 " + context.getString(R.string.networking_noInternet_message)), find("nobodyUrl"));
    }

    /**
     * Asks for a key and waits until the queued lookups have delivered, so the returned list holds
     * the final answers.
     */
    private List<String> find(String key) throws InterruptedException {
        List<String> answers = ask(key);
        finishRefresh();
        return answers;
    }

    /**
     * Starts a lookup and returns the list its callback fills; results delivered later appear in
     * the same list once finishRefresh has run.
     */
    private List<String> ask(String key) {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int errorCode) {
                answers.add("error " + errorCode + " " + message);
            }
        });
        return answers;
    }

    /** Waits for the lookups queued on AsyncTask's serial executor, then delivers their results. */
    private static void finishRefresh() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Queued behind the earlier lookups, the countdown runs only after they finish; a lookup
        // still running after 60 seconds fails the assertion.
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // Idling the main looper then runs the callbacks those lookups left queued there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
