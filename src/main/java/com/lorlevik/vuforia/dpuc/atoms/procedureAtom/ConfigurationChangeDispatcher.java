/*
 * Keeps an ordered list of Configuration listeners and calls each one with a new configuration, in
 * the order they were added. Duplicates are allowed and each copy is called. Removal drops only
 * the first match.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import java9.util.function.Consumer;

public class ConfigurationChangeDispatcher {
	private final List<Consumer<Configuration>> configurationChangeListeners = new ArrayList<>();

	public void addConfigurationChangeListener(Consumer<Configuration> configurationChangeListener) {
		configurationChangeListeners.add(configurationChangeListener);
	}

	public void removeConfigurationChangeListener(Consumer<Configuration> configurationChangeListener) {
		configurationChangeListeners.remove(configurationChangeListener);
	}

	public void dispatchOnConfigurationChanged(Configuration newConfig) {
		// Listeners must not add or remove listeners while this loop runs, because ArrayList's
		// iterator then throws ConcurrentModificationException.
		for (Consumer<Configuration> configurationChangeListener : configurationChangeListeners) {
			configurationChangeListener.accept(newConfig);
		}
	}
}
