/*
 * Asks the user for a serial number in a dialog and returns the answer through a future.
 * getSerialNumber starts with an empty field, and editSerialNumber starts with the existing value,
 * or an empty one if that is null. The future completes with the trimmed, uppercase text when
 * Continue is pressed, or when the user confirms an empty answer. Every dismissal, including the
 * one after an answer, calls cancel on the future.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

final class SerialNumberCollector {

    static DPCompletableFuture<String> getSerialNumber(Activity activity, String procedureTitle) {
        DPCompletableFuture<String> result = new DPCompletableFuture<>();
        new SNDialog(activity, procedureTitle, "", result).show();
        return result;
    }

    static DPCompletableFuture<String> editSerialNumber(Activity activity, String procedureTitle, String existingSerialNumber) {
        DPCompletableFuture<String> result = new DPCompletableFuture<>();
        // A null existing number becomes empty, so the dialog then shows the add title instead of
        // the edit title.
        new SNDialog(activity, procedureTitle, existingSerialNumber != null ? existingSerialNumber : "", result).show();
        return result;
    }

    private static final class SNDialog extends Dialog{

        private final String procedureTitle;
        private final String initialSN;
        private final DPCompletableFuture<String> future;

        SNDialog(Activity activity, String procedureTitle, String initialSN,  DPCompletableFuture<String> future) {
            super(activity);
            this.procedureTitle = procedureTitle;
            this.initialSN = initialSN;
            this.future = future;

            setCancelable(true);
            // Covers Cancel, back or outside taps (setCancelable is true), and the dismiss in
            // returnSerialNumber. That dismiss comes after complete, so the answer is set before
            // cancel is called.
            setOnDismissListener(dlg->future.cancel(true));

            Window w = getWindow();
            // Clears the window's default background so that only the layout draws.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dp_serial_number_collector);

            ((TextView) findViewById(R.id.dp_collector_title)).setText(
                    initialSN.isEmpty() ? R.string.dp_add_serial_id : R.string.dp_edit_serial_id);

            TextView procedureTitleView = findViewById(R.id.dp_procedure_title);
            if (procedureTitle != null) {
                procedureTitleView.setText(procedureTitle);
            } else {
                procedureTitleView.setVisibility(View.GONE);
            }

            final EditText serialNumberField = findViewById(R.id.dp_serial_id);
            final View continueButton = findViewById(R.id.dp_continue_button);
            serialNumberField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // A blank or whitespace-only field dims Continue to half opacity. The button
                    // can still be pressed, and that case goes through the warning below.
                    continueButton.setAlpha(s == null || s.toString().trim().isEmpty() ? 0.5f : 1f);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            InputFilter filter = new InputFilter.AllCaps();
            // setFilters replaces the field's filter set. It is set before setText, so an existing
            // lowercase number is shown uppercased, and setText comes after the watcher so
            // Continue starts with the right opacity.
            serialNumberField.setFilters(new InputFilter[] { filter });
            serialNumberField.setText(initialSN);
            serialNumberField.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            findViewById(R.id.dp_cancel_button).setOnClickListener(v -> dismiss());

            continueButton.setOnClickListener(v -> {
                String answer = serialNumberField.getText().toString().trim();
                // An empty answer needs confirmation, and Proceed then completes the future with
                // an empty string.
                if (answer.isEmpty()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.dp_warning)
                            .setMessage(R.string.dp_no_serial_id_warning)
                            .setCancelable(true)
                            .setNegativeButton(R.string.dp_cancel, null)
                            .setPositiveButton(R.string.dp_proceed, (dlg, i) -> returnSerialNumber(answer))
                            .show();
                }
                else {
                    returnSerialNumber(answer);
                }
            });

            // Make dialog wider in phone size
            if (!DPUtilities.isUsingTabletUI(getContext())){
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        private void returnSerialNumber(String answer) {
            // Completing first means the future holds the answer before the dismiss listener calls
            // cancel.
            future.complete(answer);
            dismiss();
        }
    }
}
