/*
 * A RelativeLayout that passes each configuration change it receives to its own dispatcher. The
 * platform calls onConfigurationChanged on this view, which hands the new Configuration to every
 * listener held by the dispatcher. Listeners come from the consumer constructor or are added
 * through getConfigurationChangeDispatcher. The inflation constructors start with no listener.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java9.util.function.Consumer;

public class ConfigurationChangeDetector extends RelativeLayout {
	private final ConfigurationChangeDispatcher configurationChangeDispatcher = new ConfigurationChangeDispatcher();

	public ConfigurationChangeDetector(Context context) {
		super(context);
	}

	public ConfigurationChangeDetector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConfigurationChangeDetector(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ConfigurationChangeDetector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ConfigurationChangeDetector(Context context, Consumer<Configuration> configurationConsumer) {
		super(context);
		// Fills its parent, so it can be added in code without the caller supplying layout params.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		configurationChangeDispatcher.addConfigurationChangeListener(configurationConsumer);
	}

	public ConfigurationChangeDispatcher getConfigurationChangeDispatcher() {
		return configurationChangeDispatcher;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// The superclass handles the change first, and only then do listeners see the new
		// configuration.
		super.onConfigurationChanged(newConfig);

		configurationChangeDispatcher.dispatchOnConfigurationChanged(newConfig);
	}
}
