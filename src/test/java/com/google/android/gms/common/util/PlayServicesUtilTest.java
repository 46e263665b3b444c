/*
 * Checks three Play services helpers against Robolectric's package manager.
 * ClientLibraryUtils.isPackageStopped reads an installed package's FLAG_STOPPED.
 * CollectionUtils.setOf and mapOf build read-only collections. DeviceProperties caches its feature
 * answers in static fields, which the test clears by reflection to make it ask again.
 */
package com.google.android.gms.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayServicesUtilTest {

	@Test
	public void packageStoppedCheck() {
		Context context = RuntimeEnvironment.getApplication();
		install("x.stopped", ApplicationInfo.FLAG_STOPPED);
		install("x.running", 0);
		install("com.google.android.gms", ApplicationInfo.FLAG_STOPPED);
		assertTrue(ClientLibraryUtils.isPackageStopped(context, "x.stopped"));
		assertFalse(ClientLibraryUtils.isPackageStopped(context, "x.running"));
		// A package that is not installed counts as not stopped.
		assertFalse(ClientLibraryUtils.isPackageStopped(context, "x.missing"));
		assertTrue(ClientLibraryUtils.isPackageStopped(context, "com.google.android.gms"));
	}

	@Test
	public void readOnlySetsAndMaps() {
		assertEquals("[]", CollectionUtils.<String>setOf(new String[0]).toString());
		assertEquals("[a]", CollectionUtils.<String>setOf(new String[] { "a" }).toString());
		// Duplicates are dropped. Two or more elements print in braces while zero or one print in
		// brackets, so setOf returns a different set type once there are two elements.
		assertEquals("{a, b}", CollectionUtils.<String>setOf(new String[] { "a", "b", "a" }).toString());
		// The five elements print sorted, not in the order given.
		assertEquals("{a, b, c, d, e}", CollectionUtils.<String>setOf(new String[] { "c", "b", "a", "d", "e" }).toString());
		// i % 35 over 40 indices gives 0 to 34, and indices 35 to 39 repeat 0 to 4, so there are
		// 35 distinct values.
		Integer[] many = new Integer[40];
		for (int i = 0; i < many.length; i++)
			many[i] = i % 35;
		Set<Integer> big = CollectionUtils.setOf(many);
		assertEquals(35, big.size());
		readOnly(big);
		readOnly(CollectionUtils.setOf("x", "y", "z", "w"));
		// A repeated key keeps its last value but its first position: "a" ends as 3 and still
		// comes first.
		Map<String, Integer> map = CollectionUtils.mapOf("a", 1, "b", 2, "a", 3, "c", 4, "d", 5, "e", 6);
		assertEquals("{a=3, b=2, c=4, d=5, e=6}", map.toString());
		readOnly(map.keySet());
	}

	/** Answered from the package manager once, then kept. */
	@Test
	public void watchAndCnFeatureChecks() {
		Context context = RuntimeEnvironment.getApplication();
		// Clears both cached answers so the first calls below ask the package manager.
		ReflectionHelpers.setStaticField(DeviceProperties.class, "wearable", null);
		ReflectionHelpers.setStaticField(DeviceProperties.class, "sidewinder", null);
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
		assertTrue(DeviceProperties.isWearable(context));
		assertFalse(DeviceProperties.isSidewinder(context));
		shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.type.watch", false);
		shadowOf(context.getPackageManager()).setSystemFeature("cn.google", true);
		// The features have flipped, but both answers come from the cache, so they stay as before.
		assertTrue(DeviceProperties.isWearable(context));
		assertFalse(DeviceProperties.isSidewinder(context));
		ReflectionHelpers.setStaticField(DeviceProperties.class, "wearable", null);
		ReflectionHelpers.setStaticField(DeviceProperties.class, "sidewinder", null);
		// With the cache cleared again, the current features are read: no watch, but cn.google.
		assertFalse(DeviceProperties.isWearable(context));
		assertTrue(DeviceProperties.isSidewinder(context));
	}

	/**
	 * Installs a package whose ApplicationInfo carries the given flags into the shadow package
	 * manager.
	 */
	private static void install(String name, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Passes only if add throws UnsupportedOperationException. The cast lets a String be offered
	 * to a collection of any element type.
	 */
	private static void readOnly(Collection<?> items) {
		try {
			((Collection<Object>) items).add("new");
			fail("writable");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
