/*
 * Drives DnsManager.findUrlFromDns under Robolectric one key at a time and prints one answer or
 * error line per key. Each request is awaited before the next starts, so output lines follow the
 * key order.
 */
package com.landaza.generic.manager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: prints the URL of each key in -Dkeys (comma-separated), or why it can't be found. */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    @Test
    public void findUrls() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dkeys only DnsManager.SERVER_URL is asked.
        for (final String key : System.getProperty("keys", DnsManager.SERVER_URL).split(",")) {
            // Filled by whichever callback fires first; an empty builder means no answer yet.
            final StringBuilder line = new StringBuilder();
            DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    line.append(key).append(" -> ").append(url);
                }

                @Override
                public void onError(String message, int errorCode) {
                    line.append(key).append(": error ").append(errorCode).append(' ').append(message);
                }
            });
            // Robolectric runs main-looper work only when idled, so it is drained repeatedly until
            // a callback has written the line; the loop never ends if neither callback fires.
            while (line.length() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(line);
        }
    }
}
