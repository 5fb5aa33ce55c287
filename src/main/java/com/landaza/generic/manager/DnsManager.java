/*
 * Resolves named service URLs for the app. It answers first from an in-memory map seeded with
 * built-in defaults, then refreshes that map from DNS TXT records. findUrlFromDns hands the lookup
 * to a background AsyncTask, which queries TXT records over TCP with retries, parses each record,
 * and keeps only https URLs on the app's domain. The resulting map comes back on the main thread
 * to a callback that merges it into the shared static map. Defaults are loaded only by the first
 * getInstance call, so getInstance must run before any lookup.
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

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    public static final String SERVER_URL = "serverUrl";
    public static final String MY_ACCOUNT_URL ="myAccountUrl";
    public static final String FORGET_PASSWORD_URL ="forgetPasswordUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static DnsManager instance;

    /**
     * Key-to-URL map shared by every lookup; entries are only added or overwritten, never removed.
     */
    private static Map<String,String> cache = new HashMap<>();

    /**
     * Extra attempts after the first empty answer, so one lookup queries DNS at most 11 times.
     */
    private static final int retryCount = 10;

    private DnsManager(){}


    /**
     * Only the first call seeds the map with defaults; later calls return the same object without
     * touching the map.
     */
    public static DnsManager getInstance(){
        if(instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Delivers at most one result. It answers immediately when the map already holds a non-empty
     * value for urlKey, and otherwise waits for the DNS answer.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        final boolean finalCompletionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if(finalCompletionCalled){
            callback.onUrlFound(cache.get(urlKey));
        }
        // When a cached value was already delivered, the DNS refresh only updates the cache and reports nothing
        RefreshDnsCallback dnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urlArray) {
                // A key present with an empty value is treated the same as a missing key.
                if(urlArray.containsKey(urlKey)&& !TextUtils.isEmpty(urlArray.get(urlKey))){
                    // Merges every returned entry, not only urlKey, so one lookup refreshes all
                    // keys at once.
                    updateCache(urlArray);
                    if(!finalCompletionCalled)
                        callback.onUrlFound(urlArray.get(urlKey));
                }else{
                    if(!finalCompletionCalled) {
                        // Error code -2 means the device is online but the records lack the key;
                        // -1 means there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config-records.dns.example"), -2);
                        }
                        else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }

                    }
                }
            }
        };
        // The query runs off the main thread, and the answer returns through onRefreshFinished.
        new DnsSpotifyAsyncTask(dnsCallback).execute(new Pair<Context, String>(context,"config-records.dns.example"));

    }

    private static void addDefaultUrlsToCache(){


        Map<String, String> defaultValues = new HashMap<>();
        defaultValues.put(ACCOUNT_CREATION_URL,"https://www.member-portal.example/login_site.php#creation?webViewMode=1");
        defaultValues.put(SERVER_API_URL,"https://www.member-portal.example/gestion/api/v1");
        defaultValues.put(SERVER_URL,"https://www.member-portal.example/");
        defaultValues.put(SERVER_API_URL_ANONYMOUS,"https://www.member-portal.example/gestion/api/v1.1");
        defaultValues.put(FORGET_PASSWORD_URL,"https://www.member-portal.example/oublie_login.php?webViewMode=1");
        defaultValues.put(MEY_CLUB_URL,"https://www.member-portal.example/meyclub_autoconnect.php");
        defaultValues.put(MY_ACCOUNT_URL,"https://www.member-portal.example/page.php?id=-200");

        updateCache(defaultValues);
    }

    /**
     * putAll overwrites existing keys, so values from DNS replace the defaults.
     */
    private static void updateCache(Map<String,String>  cacheValues){
        cache.putAll(cacheValues);
    }
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String,String>> {
        RefreshDnsCallback mRefreshDnsCallback;
        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback){
            mRefreshDnsCallback = refreshDnsCallback;
        }
        @Override
        protected Map<String,String> doInBackground(final Pair<Context, String>... params) {
            // Only the first pair is used. A null domain yields an empty map, so the callback
            // still runs and reports an error.
            String domain = params[0].second;
            if(domain == null)
                return new HashMap<>();
            List<String> dns = lookupForTXT(params[0].first, domain, retryCount);
            Map<String,String> responseValues = new HashMap<>();
            // lookupForTXT returns null only for a domain of three characters or fewer.
            if (dns == null) {
                return new HashMap<>();

            } else {

                // each TXT record is "key|value"
                for (String url: dns){
                    // rdataToString wraps TXT strings in quotes, so they are stripped before
                    // splitting on the bar.
                    url = url.replace("\"","");
                    String[] pair = url.split("\\|");
                    // split drops trailing empty strings, so a record made only of bars gives an
                    // empty array and is skipped. A record with no bar gives one element and is
                    // stored with an empty value.
                    if(pair.length < 1){
                        Log.e("DNS","Incorrect record format : "+url);
                        continue;
                    }else if(pair.length<2){
                        responseValues.put(pair[0],"");
                    }else if(isTrustedUrl(pair[1])){
                        responseValues.put(pair[0],pair[1]);
                    }else {
                        Log.e("DNS","Untrusted URL : "+url);
                    }
                }

                
                return responseValues;
            }
        }

        // DNS answers are unauthenticated: only https URLs of the app's own domain are taken from them
        private static boolean isTrustedUrl(String url){
            try {
                URI uri = new URI(url);
                // Prefixing a dot makes the suffix test match only the domain itself or a
                // subdomain. Host member-portal.example becomes .member-portal.example and passes,
                // while xmember-portal.example becomes .xmember-portal.example and fails. URLs
                // without a host, such as relative ones, return false.
                return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                        && ("." + uri.getHost()).toLowerCase(Locale.ROOT).endsWith(".member-portal.example");
            } catch (URISyntaxException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Map<String,String> result) {
            super.onPostExecute(result);
            // AsyncTask runs this on the main thread, so the callback may update UI.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Returns the text of each TXT record found, or an empty list when every attempt finds
         * nothing.
         */
        private List<String> lookupForTXT(Context context, final String domain, int retry){


            Log.i("DNS","performLookup for "+ domain);

            if(domain.length() <= 3){
                String msg = "error: Query must be at least 3 chars or more";
                Log.e("DNS",msg);
                return null;
            }

            List<String> dnsAnswer = new ArrayList<String>();
            // create a new cache in each iteration, to prevent bad/old cache
            Cache cache = new Cache();

            try {
                // only TXT records are looked up here
                Lookup staticLookup = new Lookup(domain,Type.TXT);

                // Resolver
                SimpleResolver resolver = new SimpleResolver();
                // TCP carries answers too large for a single UDP packet without truncation.
                resolver.setTCP(true);
                // set cache and resolver
                staticLookup.setCache(cache);

                staticLookup.setResolver(resolver);

                LookupExtKt.prepare(staticLookup, context);

                Record[] staticRecords  = null;

                // do lookup now
                staticRecords = staticLookup.run();

                // do we have records
                if (staticRecords != null) {
                    Log.i("DNS","Number of records found: "+ staticRecords.length);
                    for (Record record : staticRecords) {
                        Log.i("DNS",record.rdataToString());
                        dnsAnswer.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS","TextParseException: "+e.toString());
            } catch (UnknownHostException e){
                Log.i("DNS","Resolver not found: "+e.toString());
            } catch (Exception e) {
                // Any failure leaves dnsAnswer empty, which triggers the retry below.
                Log.i("DNS","UnknownException: "+e.getMessage());
            }
            // clear cache
            cache.clearCache();

            // Each empty attempt recurses with retry lowered by one, with no delay between
            // attempts. Starting from 10, that makes up to 11 attempts before an empty list is
            // returned.
            if(dnsAnswer.isEmpty()&&retry>0)
                return lookupForTXT(context,domain,retry-1);

            return dnsAnswer;
        }
    }
}
