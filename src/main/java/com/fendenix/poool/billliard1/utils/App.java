/*
 * Sets up process-wide state at startup and keeps it in static fields that game and ad code read
 * directly. onCreate loads settings, ad stacks, ad ids and intervals from SharedPreferences,
 * starts a device id thread and the analytics tracker, then tries to refresh the ad configuration
 * from GameConfig.siteUrl on a background thread. The fetch writes downloaded values to the same
 * preferences, and finishConfig is the single point where a fetch result, a 3.5 second timeout or
 * an offline start reloads everything; only its first call has any effect.
 */
package com.fendenix.poool.billliard1.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.fendenix.poool.billliard1.R;
import com.fendenix.poool.billliard1.physics.Ball;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class App extends Application {

    public static boolean launchedBefore = true;

    public static Tracker tracker = null;

    public static ArrayList<String> interstitialStack = new ArrayList<String>();
    public static ArrayList<String> bannerStack = new ArrayList<String>();
    
    public static int euPopupType = 0;
    
    public static int gameSpeed = 1;
    public static float strengthRatioSetting = 0.5f;
	public static final boolean soundDefault = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
	public static final boolean musicDefault = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1);
	public static boolean configLoaded = false;

	public static String pseudoDeviceId;
	public static char[] deviceIdChars;
	public static byte[] androidIdBytes;

    @Override
    public void onCreate() {    
    	
    	// Runs before super.onCreate; its failures are swallowed so startup continues.
    	ensureCompatibility();
    	super.onCreate();
        
    	// The context and prefs must be set before checkFirstLaunch, which reads both, and
    	// checkFirstLaunch must run before loadSettings because the rule choice in applyGameRules
    	// depends on newInstall.
    	appContext = getApplicationContext();
    	prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    	configApplied = false;

    	checkFirstLaunch();
    	loadSettings();
        // Stored values are applied at once, so ads and settings have values even if the remote
        // fetch never finishes.
        loadAllConfig();
    	
        initAndroidIdBytes();
    	
        initDeviceIdAsync();
    	
    	// The tracker may be created before the id thread finishes; the thread then hands it the
    	// user id.
    	initTracker();
    	
    	//Fetch the remote config when online, otherwise finish with the stored one
		if (NetworkUtils.isNetworkConnected())
			startConfigFetch();
		else
			finishConfig("cfg_offline");
	}
    
    @SuppressLint("NewApi")
	private void ensureCompatibility() {
		// Loads the AsyncTask class on this thread and, on API 9 and above, calls String.isEmpty;
		// any Throwable from either is ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
			// AsyncTask doesn't exist
		}
		
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				"".isEmpty();
			}
		} catch (Throwable e) {
			// isEmpty doesn't exist
		}
	}

	private void initTracker() {
		// Below API 9 no tracker is made, and any error while creating it leaves tracker null,
		// which isTrackerReady reports.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				tracker = null;
				tracker = createTracker(); //Initialize Analytics
			}
			catch(Throwable t) {
			}
		}
	}
	
    /**
     * Defaults to 1 when the key is absent; called only from finishConfig, after the fetched or
     * stored values have settled.
     */
    private static void loadEuPopupType() {
    	euPopupType = prefs.getInt("keyEuPopupType", 1);
    }
    
    /**
     * Each group is read again from preferences, so a call after saveConfig commits picks up the
     * new values.
     */
    public static void loadAllConfig() {
        loadInterstitialStack();
        loadBannerStack();
        loadAdIds();
        loadIntervals();
        stackReady = true;
    }
	   
    private static void loadInterstitialStack() {
        // The stored string is split on a literal pipe, so the default gives five entries F, P, M,
        // L and C in that order.
        interstitialStack = new ArrayList<String>(Arrays.asList(prefs.getString("med_stack_interst", "F|P|M|L|C").split("\\|")));
    }    

    private static void loadBannerStack() {
    	bannerStack = new ArrayList<String>(Arrays.asList(prefs.getString("med_stack_banner", "F|P|M").split("\\|")));
    }    
        
    private static void loadAdIds() {
        // The stored value is decrypted and split on QQQ into three ids in fixed order: two for
        // AdScheduler, then the banner id. A value of 10 characters or fewer, a decrypt failure or
        // fewer than three parts ends in useDefaultAdIds, which overwrites any ids already
        // assigned.
        try {
            String adId = prefs.getString("M_adId", "Y62UkSMZMPDAk2YwT2lzbu10fGX3FlvrpBQ/a7FfPlyQY2jeoHGLBcwXADel+FU1OgaF28GXzWn1i32Uo9e3sV77qLEyIeEoBitjMZGZxlz9kfhLra3CmBLPtkkv6olyAYErFRERpSrOs1zagTpjVBb3ouTAnwvlW9DQ7bXPFrk=");
            if(adId == null || adId.length() <= 10) useDefaultAdIds();
            else {
                String[] ids = CryptoUtils.decrypt(adId).split("QQQ");
                AdScheduler.primaryAdUnitId = ids[0];            	
                AdScheduler.secondaryAdUnitId = ids[1];
                BannerAdHelper.adUnitId = ids[2];
            }
        }
        catch(Throwable t) {
        	useDefaultAdIds();
        }
    }

	private static void useDefaultAdIds() {
		AdScheduler.primaryAdUnitId = "ca-app-pub-0000000000000000/0000000000";
		AdScheduler.secondaryAdUnitId = "ca-app-pub-0000000000000000/0000000000";
		BannerAdHelper.adUnitId = "ca-app-pub-0000000000000000/1111111111";
	}

	private static void loadIntervals() {
    	// Each value comes from preferences with a built-in default, such as 30 * 1000 = 30000 ms
    	// between interstitials; the keys differ from the field names and must match the ones
    	// saveConfig writes.
    	AdScheduler.minWaitBetweenInterstitialsMs = prefs.getLong("sMinWaitBetweenInterst", 30 * 1000L);
    	AdScheduler.nextAdDelayMillis = prefs.getLong("sShowInterstAfterLevelMs", 0); 
    	AdScheduler.maxNetworkCount = prefs.getInt("sShowInterstAfterLevelFreq", 9999);
    	AdScheduler.maxWaitCount = prefs.getInt("sShowInterstAfterLevelN", 9999);
    	AdScheduler.showInterstitialAfterProgressbarMs = prefs.getLong("sShowIntAfterProgressbarMs", 0L);
    	AdScheduler.maxAdFailures = prefs.getInt("sPauseBannerFreq", 99); 	
    	AdScheduler.maxAdLoads = prefs.getInt("sPauseBannerAfterN", 99);
    }

	private void startConfigFetch() {
		// Network is checked again inside the thread; any Throwable, including a bad response or a
		// parse error in saveConfig, ends as cfg_err, which reloads the previously stored values.
		configThread = new Thread() {
			@Override
			public void run() {
				try {
					if (NetworkUtils.isNetworkConnected()) {
						scheduleConfigTimeout(); // won't hang more than Xms on
													// processing configs
						fetchConfig();
					} else {
						finishConfig("cfg_offline");
					}
				} catch (Throwable t) {
					finishConfig("cfg_err");
				}
			}
		};
		configThread.start();
	}

    private void scheduleConfigTimeout() {
		// if connection too long or alive
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finishConfig("cfg_timeout");
			}
		}, 3500);
	}

	/**
	 * Synchronized and guarded by configApplied, so whichever of cfg_ok, cfg_err, cfg_timeout or
	 * cfg_offline arrives first is tracked and applied, and every later call returns at once.
	 */
	public static synchronized void finishConfig(String event) {						
		if(!configApplied) {
			configApplied = true;
			
			// A null token removes every pending callback on mainHandler, which cancels an
			// outstanding timeout.
			mainHandler.removeCallbacksAndMessages(null); 
			AnalyticsTracker.trackConfigEvent(newInstall, event);
			loadAllConfig();
			loadEuPopupType();
			// loadSettings runs again here, so rules and sound flags reflect anything written
			// since onCreate.
			loadSettings();
			configLoaded = true;
			if(configThread != null) configThread.interrupt();
		}
	}
   
    private void fetchConfig() throws Throwable {
    	// Automatic redirects are turned off so followRedirects can handle them itself, forwarding
    	// cookies and a referer.
    	HttpURLConnection.setFollowRedirects(false); 
    	HttpURLConnection con = (HttpURLConnection) new URL(GameConfig.siteUrl).openConnection();
    	con.setConnectTimeout(3500);
    	con.setReadTimeout(3500);
    	con.setAllowUserInteraction(false);
    	con.setDoOutput(false);
      	con.setInstanceFollowRedirects(false);
    	
    	// Follow redirects a limited number of times
    	con = followRedirects(con);
    	
    	saveConfig(con.getInputStream());
    	
    	finishConfig("cfg_ok");
    }

	private HttpURLConnection followRedirects(HttpURLConnection connection) throws Throwable {
    	int redirectCount = 0;
    	String originUrl = GameConfig.siteUrl;
    			
    	// Each pass reads the status; 301, 302, 303 and -1 count as redirects, and the Location
    	// target is opened with the previous Set-Cookie value and the last URL as Referer. The
    	// post-increment check lets six redirects be followed: on the sixth, redirectCount is 5
    	// and the loop stops, returning that newest connection. Any other status returns the
    	// current connection as is.
    	while (true) {
    		int status = connection.getResponseCode();    		
    		boolean redirect = false;
    		if (status != HttpURLConnection.HTTP_OK) {
    			if (status == HttpURLConnection.HTTP_MOVED_TEMP
    				|| status == HttpURLConnection.HTTP_MOVED_PERM
    		            || status == HttpURLConnection.HTTP_SEE_OTHER
    		            || status ==  -1)
    					redirect = true;
    		}
    		 
    		String location = null;
    		if (redirect) {
    			location = connection.getHeaderField("Location");
    			String cookies = connection.getHeaderField("Set-Cookie");
    			connection = (HttpURLConnection) new URL(location).openConnection();
    			connection.setRequestProperty("Cookie", cookies);
    			
    			// The previous URL is sent as referer
    			connection.addRequestProperty("Referer", originUrl);
    			originUrl = location;
    		}    		
    		
    		if(!redirect || redirectCount++ >= 5) break;
    	}    	
    	
    	return connection;
    }

	private void saveConfig(InputStream is) throws Throwable {
		// Expects at least eleven lines in a fixed order, all read before anything is stored. A
		// stack line containing none of M, F, P, L or C is replaced by its default. The numbers
		// are parsed before the editor opens, so a missing line or a non-numeric value throws and
		// nothing is committed.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	String interstitialStackStr = reader.readLine();
    	String bannerStackStr = reader.readLine();
    	String m_adid = reader.readLine();
    	String sMinWaitBetweenInterst = reader.readLine();
    	String sShowInterstAfterLevelMs = reader.readLine();
    	String sShowInterstAfterLevelFreq = reader.readLine();
    	String sShowInterstAfterLevelN = reader.readLine();
    	String sShowIntAfterProgressbarMs = reader.readLine();
    	String keyEuPopupType = reader.readLine();
    	String sPauseBannerFreq = reader.readLine();
    	String sPauseBannerAfterN = reader.readLine();
    	reader.close();
    	
		if(!interstitialStackStr.contains("M") && !interstitialStackStr.contains("F") && !interstitialStackStr.contains("P") && !interstitialStackStr.contains("L") && !interstitialStackStr.contains("C")) {
			interstitialStackStr = "F|P|M|L|C";
		}
		
		if(!bannerStackStr.contains("M") && !bannerStackStr.contains("F") && !bannerStackStr.contains("P") && !bannerStackStr.contains("L") && !bannerStackStr.contains("C")) {
			bannerStackStr = "F|P|M";
		}
		
    	long interstInterval = Long.valueOf(sMinWaitBetweenInterst);
    	long afterLevelInterval = Long.valueOf(sShowInterstAfterLevelMs);
    	int afterLevelFreq = Integer.valueOf(sShowInterstAfterLevelFreq);
    	int afterLevelN = Integer.valueOf(sShowInterstAfterLevelN);
    	long sShowIntAfterProgressbarMsL = Long.valueOf(sShowIntAfterProgressbarMs);

    	euPopupType = Integer.valueOf(keyEuPopupType);
    	
    	int pauseBannerFreq = Integer.valueOf(sPauseBannerFreq);
    	int pauseBannerAfterN = Integer.valueOf(sPauseBannerAfterN);
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putString("med_stack_interst", interstitialStackStr);
    	editor.putString("med_stack_banner", bannerStackStr);
    	editor.putString("M_adId", m_adid);    	
    	editor.putLong("sMinWaitBetweenInterst", interstInterval);
    	editor.putLong("sShowInterstAfterLevelMs", afterLevelInterval);
    	editor.putInt("sShowInterstAfterLevelFreq", afterLevelFreq);
    	editor.putInt("sShowInterstAfterLevelN", afterLevelN);
    	editor.putLong("sShowIntAfterProgressbarMs",  sShowIntAfterProgressbarMsL);
    	editor.putInt("keyEuPopupType",  euPopupType);
    	    	
    	editor.putInt("sPauseBannerFreq", pauseBannerFreq); 	
    	editor.putInt("sPauseBannerAfterN", pauseBannerAfterN);
    	
    	// commit writes synchronously on the fetch thread; finishConfig then reloads the values
    	// from preferences.
    	editor.commit();
	}

    private void initDeviceIdAsync() {
        // loadDeviceId may read and write preferences, so it runs off the main thread. Taking the
        // App lock, which createTracker also holds, means this thread either finds the finished
        // tracker and sets its uid, or the tracker is created afterwards and reads pseudoDeviceId
        // itself.
        new Thread() {
            @Override
            public void run() {
            	try {
            		loadDeviceId();
            		synchronized (App.this) {
            			if (tracker != null)
            				tracker.set("&uid", pseudoDeviceId);
            		}
            	}
            	catch(Throwable t) {
            		
            	}
            }
        }.start();
    }

	private void initAndroidIdBytes() {
		// Falls back to .:. plus the current pseudoDeviceId when ANDROID_ID is null or shorter
		// than two characters; this runs before initDeviceIdAsync starts. Bytes are UTF-8, with
		// the platform default charset as fallback.
		String androidId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(androidId == null || androidId.length() < 2) androidId = ".:." + pseudoDeviceId;
        try {
			androidIdBytes = androidId.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			androidIdBytes = androidId.getBytes();
		}
	}
    
    /**
     * A stored id is reused across launches; only when none exists is a new one generated and
     * saved. deviceIdChars is the id joined to itself with .:. between.
     */
    private void loadDeviceId() {
        pseudoDeviceId = readStoredDeviceId();
        if(pseudoDeviceId == null) { // No stored id yet: generate and store one
        	pseudoDeviceId = generateDeviceId();
        	storeDeviceId();
        }
		deviceIdChars = (pseudoDeviceId + ".:." + pseudoDeviceId).toCharArray();
    }
    
    private static String readStoredDeviceId() {
    	return prefs.getString("pseudo_device_id", null);
    }
    
    private String generateDeviceId() {
		// The timestamp stays a double, so it prints in Double.toString form such as
		// 1.234567890123E12, and rand lies in 0..99999, giving ids like 1.234567890123E12_4821.
		double t = System.currentTimeMillis();
        int rand = (int) (Math.pow(10, 5) * Math.random());                    
        return t + "_" + rand;
	}
    
    private static void storeDeviceId() {
    	try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pseudo_device_id", pseudoDeviceId);
            editor.commit();
    	}
    	catch(Throwable t) {
    		// SharedPreferences can crash here
    	}
    }
    
    public static Context getContext() {
        return appContext;
    }      
    
    /**
     * Synchronized on the App instance and returns the existing tracker unchanged if one is
     * already set; a new one is configured from R.xml.track with a 120 second local dispatch
     * period.
     */
    private synchronized Tracker createTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);
            analytics.setLocalDispatchPeriod(120);
            analytics.setDryRun(false);
            tracker = analytics.newTracker(R.xml.track);
            // Provide user id to analytics               
            tracker.set("&uid", pseudoDeviceId); 
                        
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }   

    private static boolean configApplied = false; //When up to date and applied (downside of timeout and async config fetch)
    private static Thread configThread;
    private static Handler mainHandler = new Handler();
	private static Context appContext;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    
    /**
     * launchedBefore ends true when a db file or any prefs already exist, meaning the install is not
     * fresh. newInstall becomes true only when neither exists, and an error counts as not new.
     */
    private static void checkFirstLaunch() {
    	// Looks for a mydb file in the app's data directory and for any stored preference. Because
    	// flag_has_app_launched is written right after, every later launch finds prefs and counts
    	// as launched before.
    	try {
    		boolean dbPresent = new File(App.getContext().getFilesDir().getParentFile().getPath() + "/mydb").exists();
    		
    		boolean prefsExist = prefs.getAll().keySet().size() > 0; // Prefs stored
    		launchedBefore = dbPresent || prefsExist;
    		if(launchedBefore) newInstall = false;
    		        			
    		if(!prefs.contains("flag_has_app_launched")) {
    			SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("flag_has_app_launched", true);
                editor.commit();
    		}
    	}
    	catch(Throwable e) {
    		launchedBefore = true;
    	}
    	if(!launchedBefore) newInstall = true;
    }

	/**
	 * Persists the launched flag once, and only when launchedBefore is still false.
	 */
	public static void markLaunched() {
		if(!launchedBefore) {
			launchedBefore = true;
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("flag_has_app_launched", true);
				editor.commit();
			} catch (Throwable t) {
				// SharedPreferences can crash here
			}
		}
	}

	private static boolean newInstall = false;

	public static boolean isTrackerReady() {
		return tracker != null;
	}

	/**
	 * Missing keys take defaults: sound and music on from API 10, speed 1 and strength ratio 0.5;
	 * the rule set is resolved last.
	 */
	private static void loadSettings() {
		SoundManager.soundEnabled = prefs.getBoolean("is_sound_on", App.soundDefault);
		SoundManager.musicEnabled = prefs.getBoolean("is_music_on", App.musicDefault);
		
		gameSpeed = prefs.getInt("game_speed", 1);
		
		strengthRatioSetting = prefs.getFloat("strength_ratio", 0.5f);
		
		applyGameRules();		
	}
	
	private static void applyGameRules() {
		// A new install picks rules by locale, an older install with no stored rules gets 0, and
		// otherwise the stored value is used; the first two cases also store their result.
		if(newInstall) setRegionalRules();
		else if(!prefs.contains("game_rules")) resetGameRules();
		else gameRules = prefs.getInt("game_rules", 0);
	}

	private static void resetGameRules() {
		gameRules = 0;
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("game_rules", gameRules);		
    	editor.commit();
	}

	private static void setRegionalRules() {
		// Language codes containing ru give rule set 0 and all others give 2.
		gameRules = isRussianLocale() ? 0 : 2;
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("game_rules", gameRules);		
    	editor.commit();
	}

	private static boolean isRussianLocale() {
		String language = Locale.getDefault().getLanguage();
		return language != null && language.length() >= 2 && language.toLowerCase().contains("ru");
	}	
	
	/**
	 * False only under rule set 0 for a ball that has a partner; every other rule set returns
	 * true.
	 */
	public static boolean canReturnToTable(Ball b) {
		return gameRules != 0 || b.partner == null; 
	}

	public static boolean isStandardRules() {
		return gameRules == 0;
	}
	
	public static boolean isRule1() {
		return gameRules == 1;
	}

	public static boolean isRule2() {
		return gameRules == 2;
	}
	
	public static boolean isRule0Or1() {
		return gameRules == 0 || gameRules == 1;
	}

	public static boolean stackReady = true;
	
	public static int gameRules = 0;
}
