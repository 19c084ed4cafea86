/*
 * Shows a full-screen, non-cancelable completion certificate for a procedure and sends its two
 * buttons back to the procedure UI. onCreate copies the activity's system UI visibility onto the
 * dialog, then fills in the title, a localized completion date and time, and the serial number
 * when the procedure requires one. Closing or pressing back dismisses the dialog and exits the
 * procedure. The new-session button dismisses it and returns to the overview through
 * uiGoBackToOverview(true).
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ProcedureCertificateDialog extends Dialog {

	private final Procedure procedure;
	private final Date completionTime;
	private final ProcedureAtomAndroidUX atomUxBridge;

	public ProcedureCertificateDialog(ProcedureAtomAndroidUX atomUxBridge, Procedure procedure, Date completionTime) {
		super(atomUxBridge.getActivity(), R.style.FullScreenDialog);
		this.atomUxBridge = atomUxBridge;
		this.procedure = procedure;
		this.completionTime = completionTime;
		// Cancel and outside touches can't close it, and back goes to onBackPressed, so every way
		// out runs one of the two actions.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Matching the activity's system UI flags keeps, for example, a hidden status bar hidden
		// while the dialog is shown.
		DPUtilities.setSystemUiVisibility(getWindow().getDecorView(), DPUtilities.getSystemUiVisibility(atomUxBridge.getActivity()));

		setContentView(R.layout.dp_proc_complete_certificate);

		TextView title = findViewById(R.id.label_title);
		TextView completedOn = findViewById(R.id.dp_completed_on);
		TextView serialNumber = findViewById(R.id.dp_serial_number);
		
		View closeProcedureButton = findViewById(R.id.dp_exit_procedure_button);
		View startNewSessionButton = findViewById(R.id.dp_start_new_session);
		
		closeProcedureButton.setOnClickListener((v) -> exitProcedure());
		startNewSessionButton.setOnClickListener((v) -> restartProcedure());

		title.setText(procedure.title);

		Context context = getContext();
		
		Locale locale = DPUtilities.getLocale(context);
		DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.LONG, locale);
		// The date uses the locale's long form, and the time uses a fixed 12-hour pattern, such as
		// 2:05 PM in an English locale.
		DateFormat dateFormatTime = new SimpleDateFormat("h:mm a", locale);
		String completionDate = dateFormatDate.format(completionTime);
		String completionTimeOfDay = dateFormatTime.format(completionTime);
		completedOn.setText(context.getString(R.string.dp_completed_on_message, completionDate, completionTimeOfDay));

		if (procedure.serialNumberRequired) {
			String procedureSerialNumber = procedure.getSerialNumber();
			// An empty serial shows the no-serial text instead, in all caps, while a real serial
			// keeps its own casing.
			boolean hasSerialNumber = !procedureSerialNumber.isEmpty();
			serialNumber.setText(context.getString(R.string.dp_serial_id_message, hasSerialNumber ? procedureSerialNumber
					: context.getString(R.string.dp_no_serial_id_provided)));
			serialNumber.setAllCaps(!hasSerialNumber);
			serialNumber.setVisibility(View.VISIBLE);	
		} else {
			serialNumber.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		exitProcedure();
	}

	private void exitProcedure() {
		// Each action dismisses the dialog first and then calls the bridge.
		dismiss();
		atomUxBridge.uiExitProcedure();
	}

	private void restartProcedure() {
		dismiss();
		atomUxBridge.uiGoBackToOverview(true);
	}
}
