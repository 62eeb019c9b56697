package ru.beltabex.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import ru.beltabex.app.ChocoApplication;

/**
 * Singleton CookieManager that mirrors its cookie store into SharedPreferences as one string, and
 * reloads that string before every request.
 */
public class LPCookieManager extends java.net.CookieManager{

	public static final String SESSION_PARAM_NAME = "hiplersess";
	public static final String COOKIE_PARAM = "Cookie"; // параметр, отображающий значение name кук
	public static final String COOKIE_PREF = "Cookie"; // название хранилища настроек в котором храним значение кук
	private static LPCookieManager instance = null;
	private static final String TAG = "COOKIE";
	public String prevSession = null, currSession = null;// id предыдущей сесии и текущей сессии с пользователем
	private long lastSessionUpdate;
	
	private LPCookieManager(){
	}
	
	/**
	 * Lazy creation is synchronized so concurrent first calls share one instance; the constructor
	 * is private.
	 */
	public static synchronized LPCookieManager getInstance(){
		if(instance == null){
			instance = new LPCookieManager();
		}
		return instance;
	}

	/**
	 * Устанавливает все куки из памяти в пул кук
	 */
	public synchronized void setupCookieFromPersistStorage() {
		String storedCookies = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).getString(COOKIE_PARAM, null);
		Log.v(TAG, "setupCookieFromPersistStorage");
		
		// Nothing has been saved yet, or it was cleared by clearCookiesFromClientsAndPref.
		if(storedCookies == null) {
			Log.i(TAG, "no cookie to set");
			return;
		}
		
		// Any failure (bad URI, malformed stored string) is swallowed and leaves the store as it
		// was.
		try {
			URI uri = new URI(ChocoApplication.BASE_SERVER_API_URL);
			ArrayList<HttpCookie> cookieList = parseCookie(storedCookies);
			
			
			for (HttpCookie cookie : cookieList) {
				// Every stored cookie is attached to the base API URI, whatever domain it was
				// saved with.
				getCookieStore().add(uri, cookie);
			}
		} catch (Exception e) {
		}
	}

    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException{
		// The store is updated first so the save below sees the cookies from this response.
		super.put(uri, responseHeaders);

		saveCookieToPersistStorage();
    }

	@Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException{
		// The reload runs before every request, so the preferences copy takes effect even after
		// the store was emptied.
		setupCookieFromPersistStorage();	// Грузим все куки из настроек
        return super.get(uri, requestHeaders);
    }

	/**
	 * Берём кукисы из пула и формируем из них строку, после сохраняем эту строку в настройки
	 */
	public synchronized void saveCookieToPersistStorage() {
		// Format per cookie: [version: 0][name: n][value: v][domain: d][path: p][max-age: s];
		// parseCookie splits on ';', '[...]' and ': ', so both sides must change together.
		String newCookieStr = "";
		boolean updateNecessary = false;
		for (HttpCookie cookie : getCookieStore().getCookies()) { // цикл по всем кукисам где CookieStore - пул кукисов
			if (cookie.getName().equals(SESSION_PARAM_NAME)) { // если имя кукиса = hiplersess
				updateNecessary = true;
				// Throttle: a session value equal to the current or previous one within 600000 ms
				// (10 min) of the last change returns at once, so no cookie at all is written in
				// that window.
				if(lastSessionUpdate != 0 && (cookie.getValue().equals(prevSession) || cookie.getValue().equals(currSession))	// Если сессия уже устанавливалась
						&& lastSessionUpdate + 10 * 60 * 1000 > System.currentTimeMillis()) {	// и с момента последней установки прошло менее 10 минут
					Log.v(TAG, "Ignore session save for " + (lastSessionUpdate + 10 * 60 * 1000 - System.currentTimeMillis()) / 1000 + " sec.");
					return;
				}

				// A new session value moves the current one to prevSession and restarts the
				// 10-minute window.
				if(!cookie.getValue().equals(currSession)) {	// Если id сессии не равно текущей сессии (с самого начала текущая равна null)
					prevSession = currSession;
				 	lastSessionUpdate = System.currentTimeMillis();	// время установки текущей сессии
					currSession = cookie.getValue(); // записываем в текущую сессию - id(value)
					Log.v(TAG, "Set new session value");
				}
			}
			newCookieStr += "["
					+ "version: " + cookie.getVersion() + "]"
					+ "[name: " + cookie.getName() + "]"
					+ "[value: " + cookie.getValue() + "]"
					+ "[domain: " + cookie.getDomain() + "]"
					+ "[path: " + cookie.getPath() + "]"
					+ "[max-age: " + cookie.getMaxAge() + "];";
		}

        // The string is written only while the session cookie is in the store, so the stored copy
        // always holds the last set that included it.
        if(updateNecessary) {
            ChocoApplication
                    .getInstance()
                    .getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(COOKIE_PARAM, newCookieStr)
                    .commit();
            Log.v(TAG, "NEW COOKIES saved");
        } else {
            Log.v(TAG, "SESSION COOKIE IS ABSENT");
        }
	}

	/**
	 * Очистка кукисов
	 */
	public synchronized void clearCookiesFromClientsAndPref(){	
		Log.v(TAG, "COOKIE IS CLEARED!!");
		// Pending requests are cancelled first, so their responses cannot reach put and save
		// cookies again after the clear.
		ChocoApplication.getInstance().getAccountService().cancelAllHttpRequests();
		ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).edit().clear().commit();
		getCookieStore().removeAll();
		
		// A zero timestamp disables the throttle, so the next session cookie is saved at once.
		lastSessionUpdate = 0;
		currSession = null;		
	}
	
	/**
	 * Преобразует строку сохраненных кукисов в массив
	 * @param cookies строка сохраненных кукисов
	 * @return массив кукисов
	 */
	public ArrayList<HttpCookie> parseCookie(String cookies) {
		// the stored format is the one CookieManager writes and reads
		return CookieManager.getInstance().parseCookie(cookies);
	}
	/**
	 * Returns null when fields is null, has no "expiry" key, or the date does not parse.
	 */
	public Date parseDate(String content, HashMap<String, String> fields) {
		Date cookieExpires = null;
		
		if (fields != null && fields.containsKey("expiry")) {
			try {
				cookieExpires = DateUtils.parseDate(fields.get("expiry"));
			} catch (DateParseException e) {
			}
		}
		return cookieExpires;
	}
	
	/**
	 * достает в памяти куку
	 * @param name имя куки
	 * @return кука
	 */
	public HttpCookie getCookieFromStorage(String name) {
		// Reads the persisted copy, which can differ from the live store searched by getCookie.
		String cookies = ChocoApplication.getInstance().getSharedPreferences(COOKIE_PREF, Context.MODE_PRIVATE).getString(COOKIE_PARAM, null);		
		ArrayList<HttpCookie> list = parseCookie(cookies);
				
		for (HttpCookie cookie : list) {
			if (cookie.getName().equals(name)) {
				return cookie;
			}
		}
			
		return null;
	}
	
	/**
	 * Ищет куку по имени в пуле кук
	 * @param cookieName имя куки
	 * @return кука или null, если не найдена
	 */
	public HttpCookie getCookie(String cookieName) {
		// Searches the in-memory store; the first cookie with that name wins, and errors give
		// null.
		try {
			List<HttpCookie> cookies = getCookieStore().getCookies();
			for (HttpCookie cookie : cookies) {
				if (cookieName.equals(cookie.getName())) {
					return cookie;
				}
			}
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
		return null;
	}
	
	public long getLastSessionUpdate() {
		return lastSessionUpdate;
	}
}
