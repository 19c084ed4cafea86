/*
 * Shows a procedure's steps in a RecyclerView, one row per step. Each row has the step's number,
 * its default instructions, a background highlight for steps up to the current selection, and an
 * acknowledgement status icon. setProcedure swaps in the step list and rebinds every row. setMode
 * only stores the mode, so it affects rows bound afterwards. The selection index is read from the
 * provider on each bind, and row clicks pass the adapter position to the listener.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;

import java.util.Collections;
import java.util.List;

import java9.util.function.Supplier;

final class ProcedureOverviewAdapter
    extends RecyclerView.Adapter<ProcedureOverviewAdapter.ProcedureOverviewHolder> {
  /**
   * Read on every bind, so a change in selection only shows once the affected rows are bound
   * again.
   */
  private final Supplier<Integer> currentSelectionProvider; // yields index

  private final OnItemClickListener itemClickListener;

  private List<Step> stepList;

  /**
   * When true, rows without an acknowledgement type keep the icon's layout space (INVISIBLE); when
   * false, the icon is removed from layout (GONE).
   */
  private boolean someStepAllowsAcknowledgement;

  private ProcedureOverviewController.Mode mode;

  @Override
  public @NonNull ProcedureOverviewHolder onCreateViewHolder(
      @NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.dp_procedure_step, parent, false);
    return new ProcedureOverviewHolder(view, itemClickListener);
  }

  ProcedureOverviewAdapter(
      Supplier<Integer> currentSelectionProvider, OnItemClickListener overviewListener) {
    // Until setProcedure runs, getItemCount returns 0, so no row is bound.
    this.stepList = Collections.emptyList();
    this.currentSelectionProvider = currentSelectionProvider;
    this.itemClickListener = overviewListener;
  }

  @Override
  public void onBindViewHolder(@NonNull ProcedureOverviewHolder viewHolder, int position) {
    viewHolder.onBind(position);
  }

  @Override
  public int getItemCount() {
    return stepList.size();
  }

  void setProcedure(Procedure procedure) {
    this.stepList = procedure.steps;
    someStepAllowsAcknowledgement = procedure.allowsAcknowledgements;
    // The whole list is replaced, so every row is rebound rather than only changed positions.
    notifyDataSetChanged();
  }

  /**
   * No notify call here, so rows already on screen keep their icons until they are bound again.
   */
  void setMode(ProcedureOverviewController.Mode mode) {
    this.mode = mode;
  }

  final class ProcedureOverviewHolder extends RecyclerView.ViewHolder {
    final TextView labelStepID;

    final TextView labelStepDescription;

    final ImageView stepStatusImage;

    ProcedureOverviewHolder(View itemView, OnItemClickListener listener) {
      super(itemView);
      labelStepID = itemView.findViewById(R.id.label_step_index);
      labelStepDescription = itemView.findViewById(R.id.label_step_description);
      stepStatusImage = itemView.findViewById(R.id.step_status_image);
      if (listener != null) {
        itemView.setOnClickListener(
            v -> {
              // The position is taken at click time, not at creation, because holders are
              // recycled. NO_POSITION (the row is being removed or a refresh is pending) is
              // ignored.
              int position = getBindingAdapterPosition();
              if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
              }
            });
      } else {
        itemView.setOnClickListener(null);
      }
    }

    private void onBind(int position) {
      Step step = stepList.get(position);
      // The shown number comes from step.index plus one, not from the row position. For example,
      // index 0 shows "1".
      labelStepID.setText(String.valueOf(step.index + 1));
      labelStepDescription.setText(step.getDefaultInstructions());
      int currentSelection = currentSelectionProvider.get();
      // With selection 2, rows 0 and 1 get dp_text_day_night_03, row 2 the current-step mask, and
      // rows 3 onward transparent. Transparent is set explicitly because recycled views keep their
      // old background.
      if (position <= currentSelection) {
        int colour =
            position == currentSelection
                ? R.color.dp_curr_step_mask
                : R.color.dp_text_day_night_03;
        itemView.setBackgroundColor(itemView.getContext().getColor(colour));
      } else {
        itemView.setBackgroundColor(Color.TRANSPARENT);
      }

      if (step.acknowledgementType == null) {
        stepStatusImage.setVisibility(someStepAllowsAcknowledgement ? View.INVISIBLE : View.GONE);
      } else {
        int drawableID = 0;
        switch (step.acknowledgementType) {
          case PassFail:
            // Any recorded value other than Failed shows the enabled check, and Failed shows the
            // cross. With no value, SubmissionReview mode shows omitted and other modes show the
            // disabled check.
            drawableID =
                step.acknowledgementValue != null
                    ? ((step.acknowledgementValue != Step.AcknowledgementValue.Failed)
                        ? R.drawable.dp_check_circle_enabled
                        : R.drawable.dp_cross_circle)
                    : (mode == ProcedureOverviewController.Mode.SubmissionReview
                        ? R.drawable.dp_omitted
                        : R.drawable.dp_check_circle_disabled);
            break;
          case Confirmation:
            // Any recorded value counts as confirmed. With no value, the icon follows the same
            // mode rule as PassFail.
            drawableID =
                step.acknowledgementValue != null
                    ? R.drawable.dp_confirm_enabled
                    : (mode == ProcedureOverviewController.Mode.SubmissionReview
                        ? R.drawable.dp_omitted
                        : R.drawable.dp_confirm_disabled);
            break;
        }

        stepStatusImage.setImageResource(drawableID);
        stepStatusImage.setVisibility(View.VISIBLE);
      }
    }
  }
}
