/*
 * Defines a provider that builds a toolbar view from a snapshot of a running procedure.
 * ProcedureContext gathers the activity, target container, URIs, publish date, title, step count
 * and analytics session id, and copies fields out of the Procedure at construction. The current
 * step index and execution session id are exposed as live data passed through
 * DPUtilities.getCoallescedLiveData. IMPLEMENTATION_KEY is a fixed key string built from the
 * interface name.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.Date;

@java9.lang.FunctionalInterface
public interface OverviewToolbarProvider {
	/**
	 * Only code in this package can build one, because the constructor is package-private. Every
	 * field is final, so only the two live data values can change afterwards.
	 */
	final class ProcedureContext {
		public final DaltonPlayerActivity activity;
		public final ViewGroup targetContainer;
		public final String experienceUri;
		public final String procedureUri;
		public final Date procedurePublishDate;
		public final String title;
		public final int stepCount;
		public final String analyticsViewingSessionId;
		public final LiveData<Integer> currentStepIndexLiveData;
		public final LiveData<String> executionSessionIdLiveData;

		ProcedureContext(DaltonPlayerActivity activity, ViewGroup targetContainer, String experienceUri,
				Procedure procedure, String analyticsViewingSessionId,
				LiveData<Integer> currentStepIndexLiveData, LiveData<String> executionSessionIdLiveData) {
			this.activity = activity;
			this.targetContainer = targetContainer;
			this.experienceUri = experienceUri;
			
			// Procedure values are read once here, so later changes to the Procedure do not show
			// up in this context.
			this.procedureUri = procedure.uri.toString();
			this.procedurePublishDate = procedure.publishDate;
			this.title = procedure.title;
			this.stepCount = procedure.steps.size();
			
			this.analyticsViewingSessionId = analyticsViewingSessionId;
			this.currentStepIndexLiveData = DPUtilities.getCoallescedLiveData(currentStepIndexLiveData);
			this.executionSessionIdLiveData = DPUtilities.getCoallescedLiveData(executionSessionIdLiveData);
		}
	}

	/**
	 * The value is this interface's full name plus ".implementationClass", for example
	 * "com.lorlevik.vuforia.dpuc.atoms.procedureAtom.OverviewToolbarProvider.implementationClass".
	 */
	public final static String IMPLEMENTATION_KEY = OverviewToolbarProvider.class.getName() + ".implementationClass";

	View createToolbarUI(ProcedureContext procedureContext);
}
