/*
 * Singleton that builds the display unit chosen for a units type. The choice is stored in default
 * shared preferences as a class simple name, keyed by the units class's simple name, and is
 * instantiated by reflection within this package. Calls are serialized on a private lock.
 */
package com.lanrelin.sdklib.data.units;

import android.preference.PreferenceManager;

import com.lanrelin.sdklib.ElcoMasterSDK;

public class UnitManager {
	private Object mLock = new Object();

	//-----------------------------------------------------
	//            Private constructor for Singleton
	//-----------------------------------------------------

	private UnitManager() {
		// The holder's field is still null during the first construction, so only a later
		// reflective call reaches this throw.
		if (UnitManagerLoader.INSTANCE != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}

	/**
	 * The holder class is initialized on the first getInstance call, and JVM class initialization
	 * creates the instance exactly once.
	 */
	private static class UnitManagerLoader {
		private static final UnitManager INSTANCE = new UnitManager();
	}

	public static UnitManager getInstance() {
		return UnitManagerLoader.INSTANCE;
	}

	//-----------------------------------------------------
	//                    Create Units
	//-----------------------------------------------------

	public BaseUnit createUnitForBatch(Class<? extends BaseUnits> unitsClass, Class<? extends BaseUnit> defaultUnit) {
		synchronized (mLock) {
			// If no choice is stored, the default unit's simple name is used.
			String storedUnit = PreferenceManager.getDefaultSharedPreferences(ElcoMasterSDK.getContext()).getString(unitsClass.getSimpleName(), defaultUnit.getSimpleName());
			Class<? extends BaseUnit> newClass;

			try {
				// Returns null when no class by that name exists in this package; a class that is
				// not a BaseUnit fails in asSubclass instead.
				newClass = Class.forName(("com.lanrelin.sdklib.data.units." + storedUnit)).asSubclass(BaseUnit.class);
			} catch (ClassNotFoundException e) {
				return null;
			}

			BaseUnit result = null;
			try {
				// Needs an accessible no-argument constructor; if instantiation fails, null is
				// returned.
				result = newClass.newInstance();
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			}

			return result;
		}
	}
}
