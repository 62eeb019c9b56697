/*
 * Keeps HTTP cookies across app restarts by turning the whole cookie store into one
 * SharedPreferences string and reading it back. A single process-wide instance sits in the
 * java.net cookie pipeline. get() reloads every saved cookie under the API base URI before request
 * headers are built. put() lets the parent store the response cookies and then rewrites the saved
 * string. Saving also tracks the session cookie's current and previous values with a change time,
 * and parseCookie reads back the bracketed format that saveCookieToPersistStorage writes.
 */
package ru.beltabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import ru.beltabex.app.ChocoApplication;

public class CookieManager extends java.net.CookieManager {

    private static final String TAG = "COOKIE";
    public static final String COOKIE_PARAM = "Cookie";
    public static final String COOKIE_PREF = "Cookie";
    public static final String SESSION_PARAM_NAME  = "hiplersess";
    /**
     * The session cookie's values before and after its latest change; clearing resets only
     * currSession, so prevSession survives a clear.
     */
    public String prevSession = null;
    public String currSession = null;

    /**
     * Epoch milliseconds of the latest session value change; 0 means none is recorded, which turns
     * off the skip check in saveCookieToPersistStorage.
     */
    private long lastSessionUpdate = 0;

    private static CookieManager instance;
    private CookieManager() {
    }


    public static synchronized CookieManager getInstance() { //singleton
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /**
     * Every saved cookie is added under the base API URI, whatever URI the request is for. Any
     * exception, from the URI or from parsing, ends the restore quietly, and cookies added before
     * it stay in the store.
     */
    public synchronized void setupCookieFromPersistStorage() { //restore cookies from storage before request
        SharedPreferences settings = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF,
                Context.MODE_PRIVATE);
        String cookie = settings.getString(COOKIE_PREF, null);
        if (cookie == null) return;

        try{
            URI uri = new URI(ChocoApplication.BASE_SERVER_API_URL);
            for(HttpCookie c : parseCookie(cookie))
                getCookieStore().add(uri, c);

        } catch (Exception ex) {
        }
    }

    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // The parent must store the response cookies first so that the save below sees them.
        super.put(uri, responseHeaders);
        saveCookieToPersistStorage(); //save received cookies to storage
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // The reload runs on every request, so cookies from the last committed save are put back
        // into the in-memory store before the parent builds the Cookie header.
        setupCookieFromPersistStorage();
        return super.get(uri, requestHeaders);
    }

    /**
     * Builds one string from all store cookies, each written as [version: v][name: n][value:
     * x][domain: d][path: p][max-age: m] followed by ';', and commits it under the key Cookie,
     * replacing the previous string.
     */
    public synchronized void saveCookieToPersistStorage() {
        String cookie = "";

        List<HttpCookie> cookies = getCookieStore().getCookies();

        for (HttpCookie c : cookies) {
            if(c.getName().equals(SESSION_PARAM_NAME)){
                // a known session seen again within 10 minutes of the last change is not saved
                if(lastSessionUpdate != 0 && (c.getValue().equals(prevSession) || c.getValue().equals(currSession))
                        && lastSessionUpdate + (1000 * 60 * 10) > System.currentTimeMillis()){
                    // This return leaves the whole method, so no cookie from this pass is written
                    // and the old saved string stays. Example: value A is set at time T and seen
                    // again at T+5 min, so the save is skipped. B then arrives, prevSession
                    // becomes A, currSession becomes B and the time resets. If A shows up again
                    // within 600000 ms it is skipped too, because it matches prevSession.
                    return;
                }
                // Only a real change rotates the pair and restarts the window; a repeat of
                // currSession after the window has passed is saved without touching the timestamp.
                if(!c.getValue().equals(currSession)) {
                    prevSession = currSession;
                    lastSessionUpdate = System.currentTimeMillis();
                    currSession = c.getValue();
                }
            }

            cookie += "[version: " + c.getVersion() + "]" +
                    "[name: " + c.getName() + "]" +
                    "[value: " + c.getValue() + "]" +
                    "[domain: " + c.getDomain() + "]" +
                    "[path: " + c.getPath() + "]" +
                    "[max-age: " + c.getMaxAge() + "];";
        }
        ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE)
                .edit().putString(COOKIE_PREF, cookie).commit();
    }

    /**
     * Pending HTTP requests are cancelled first, then the whole Cookie preferences file is
     * cleared, then the in-memory store. Resetting lastSessionUpdate to 0 means the next save is
     * never skipped.
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        Log.v(TAG, "COOKIE IS CLEARED!!");

        ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();

        ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE)
                .edit().clear().commit();

        getCookieStore().removeAll();
        lastSessionUpdate = 0;
        currSession = null;
    }

    /**
     * Splits the saved string on ';' and each [key: value] group at its first ': '. A null input
     * gives an empty list, and entries without a name are dropped. Each group must contain ': ',
     * and version and max-age must be numeric when present, or the call throws. Example: "[name:
     * a][value: 1][path: /]" gives cookie a=1 with path /, and version and max-age keep their
     * HttpCookie defaults.
     */
    public ArrayList<HttpCookie> parseCookie(String cookie) {
        ArrayList<HttpCookie> ret = new ArrayList<HttpCookie>();
        if(cookie == null){
            return ret;
        }
        String[] cookies = TextUtils.split(cookie, ";");
        for(int i =0; i< cookies.length;i++){
            Pattern pattern = Pattern.compile("\\[(.*?)\\]");
            Matcher matcher = pattern.matcher(cookies[i]);
            HashMap<String,String> cookieProps = new HashMap<>(6);
            while(matcher.find()){
                String[] keyValue = matcher.group (1).split(": ", 2);
                cookieProps.put(keyValue[0], keyValue[1]);
            }
            if(cookieProps.get("name") != null) {
                HttpCookie c = new HttpCookie(cookieProps.get("name"), cookieProps.get("value"));
                if (cookieProps.get("version") != null)
                    c.setVersion(Integer.parseInt(cookieProps.get("version")));
                if (cookieProps.get("domain") != null)
                    c.setDomain(cookieProps.get("domain"));
                if (cookieProps.get("path") != null)
                    c.setPath(cookieProps.get("path"));
                // The literal text null is skipped so that it never reaches Long.parseLong.
                if (cookieProps.get("max-age") != null && !cookieProps.get("max-age").equals("null")) {
                    c.setMaxAge(Long.parseLong(cookieProps.get("max-age")));
                }


                ret.add(c);
            }
        }

        return ret;
    }

    /**
     * Parses the map's expiry entry with DateUtils' default HTTP date formats; a null map, a
     * missing key or unparsable text returns null.
     */
    public Date parseDate(String cookie, HashMap<String,String> map) {
        Date date = null;
        if(map != null && map.containsKey("expiry")) {
            try{
                date = (DateUtils.parseDate(map.get("expiry")));
            } catch (DateParseException ex) {

            }

        }
        return date;
    }

    /**
     * Reads the saved string rather than the live store, so the result reflects the last committed
     * save; the first cookie with exactly that name wins, otherwise null.
     */
    public HttpCookie getCookieFromStorage(String paramName){
        SharedPreferences settings = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE);
        String cookie = settings.getString(COOKIE_PREF, null);

        ArrayList<HttpCookie> cookies = parseCookie(cookie);
        for(HttpCookie storedCookie : cookies){
            if(storedCookie.getName().equals(paramName))
                return storedCookie;
        }

        return null;
    }

    /**
     * Searches the live store and returns the first name match. A null paramName throws inside the
     * try, which is logged, and the method returns null.
     */
    public HttpCookie getCookie(String paramName) {
        try{
            List<HttpCookie> cookies =  getCookieStore().getCookies();
            for(HttpCookie cookie : cookies){
                if(paramName.equals(cookie.getName())){
                    return cookie;
                }
            }
        }catch (Exception ex){
           Log.v("COOKIE", ex.toString());
        }

        return null;
    }

    public long getLastSessionUpdate() {
        return lastSessionUpdate;
    }
}
