package com.fendenix.poool.billliard1.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.util.ReflectionHelpers;

import stubs.ConfigServer;

/**
 * The App as Robolectric starts it for every test (it picks "Test" + the application's name):
 * first the device's host is set up - its networks named as a phone names them (Robolectric leaves
 * the names empty) and the config stand-in server - then the real App starts.
 */
public class TestApp extends App {

	/** A test may set this before its App starts to run it offline. */
	public static boolean online = true;

	@Override
	public void onCreate() {
		try {
			// The server must be up before super.onCreate starts the App's config fetch.
			ConfigServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Every network gets a name: WIFI for the Wi-Fi type, MOBILE for all others.
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			if (!online) {
				// Offline marks each network as not connected.
				shadowOf(info).setConnectionStatus(false);
			}
		}
		super.onCreate();
	}
}
