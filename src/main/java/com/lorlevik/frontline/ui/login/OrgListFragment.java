/*
 * Shows the logged in user's organizations in a dialog that cannot be cancelled, and records which
 * one the user picks. spawnOrgSelectionDialog builds the dialog, creates the adapter from
 * UserInfoService's org list and current org id, and wires the Done button. The adapter holds the
 * selected id; a tap on a new row marks it, rebinds every row and runs a listener that makes Done
 * visible. Done writes the selected id back to UserInfoService. It then either reloads the
 * settings data, or, when no settings view model was passed, starts MainActivity and finishes the
 * current activity.
 */
package com.lorlevik.frontline.ui.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.core.Organization;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.frontline.ui.settings.SettingsViewModel;

import java.util.List;
import java.util.Objects;

/**
 * Adapter listing the organizations of the logged in user and tracking the selected one.
 */
public class OrgListFragment extends RecyclerView.Adapter<OrgListFragment.ListViewHolder> {
    /**
     * The list is kept by reference, not copied; onBindViewHolder and getItemCount read it by
     * position.
     */
    private final List<Organization> organizations;
    /**
     * Id of the checked row, and the adapter's only mutable state: row taps change it and
     * getSelectedOrgId reads it. It can be null when no org is logged in and none was preselected;
     * then no row with a non-null id shows the check mark.
     */
    private String selectedOrgId;
    /**
     * Runs after each change of selection, never on a tap of the row already selected.
     */
    private final Runnable orgSelectionChangeListener;

    public OrgListFragment(List<Organization> organizationList,
                           String preSelectedOrgId, Runnable orgSelectListener) {
        organizations = organizationList;
        // The logged in org id wins, and preSelectedOrgId is used only when that id is null.
        // spawnOrgSelectionDialog passes the same getter for both, so there the result is always
        // getLoggedInUserOrgId().
        selectedOrgId = UserInfoService.getInstance().getLoggedInUserOrgId() != null ? UserInfoService.getInstance().getLoggedInUserOrgId() : preSelectedOrgId;
        orgSelectionChangeListener = orgSelectListener;
    }

    /**
     * Where Done leads depends on settingViewModel. If it is non-null, the picker was opened from
     * settings: user data is reloaded and the dialog just closes. If it is null, the flow moves on
     * to MainActivity.
     */
    public static void spawnOrgSelectionDialog(final Activity currentActivity,
                                               LayoutInflater layoutInflater,
                                               SettingsViewModel settingViewModel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_Dialog);
        UserInfoService userInfoService = UserInfoService.getInstance();
        View organizationSelectionView = layoutInflater.inflate(R.layout.fragment_multiorg, null);
        alertDialogBuilder.setView(organizationSelectionView);
        AlertDialog alertDialog = alertDialogBuilder.create();
        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
        // Back presses and outside taps do not close the dialog, so Done is the only way out.
        alertDialog.setCancelable(false);
        TextView orgDoneTextView = organizationSelectionView.findViewById(R.id.org_done);
        boolean isUserLoggedIn = userInfoService.getLoggedInUserOrgId() != null;
        // With no org chosen yet, Done stays INVISIBLE, keeping its layout space, until the first
        // selection, so the user cannot leave without picking one.
        orgDoneTextView.setVisibility(!isUserLoggedIn ? View.INVISIBLE : View.VISIBLE);
        // The listener only ever turns Done visible and never hides it again.
        OrgListFragment orgListFragment = new OrgListFragment(userInfoService.getLoggedInUserOrgList(), userInfoService.getLoggedInUserOrgId(), () -> {
            if (orgDoneTextView.getVisibility() == View.INVISIBLE) {
                orgDoneTextView.setVisibility(View.VISIBLE);
            }
        });
        orgDoneTextView.setOnClickListener(view -> {
            // The new id is stored before reloadUserData runs and before MainActivity starts.
            userInfoService.setLoggedInUserOrgId(orgListFragment.getSelectedOrgId());
            if (settingViewModel != null) {
                settingViewModel.reloadUserData();
            }
            alertDialog.dismiss();
            if (settingViewModel == null) {
                //not opened from settings, so continue to the main screen
                currentActivity.startActivity(IntentFactory.createNextActivityIntent(currentActivity, MainActivity.class, currentActivity.getIntent().getData()));
                currentActivity.finish();
            }
        });
        RecyclerView orgListRecyclerView = organizationSelectionView.findViewById(R.id.org_list);
        orgListRecyclerView.setLayoutManager(new LinearLayoutManager(currentActivity));
        orgListRecyclerView.setAdapter(orgListFragment);
        orgListFragment.notifyDataSetChanged();
        alertDialog.show();
    }

    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.org_row, parent, false);
        return new ListViewHolder(view);
    }

    /**
     * The role text is looked up by row position in UserInfoService, so each role matches its row
     * only if that service keeps roles in the same order as the organizations list.
     */
    @Override
    public void onBindViewHolder(@NonNull final ListViewHolder holder, int position) {
        Organization organization = organizations.get(position);
        holder.orgNameTextView.setText(organization.name);
        holder.orgRoleTextView.setText(UserInfoService.getInstance().getUserRole(position));
        // Both branches set visibility because recycled holders keep the previous row's mark.
        if (Objects.equals(selectedOrgId, organization.id)) {
            holder.selectedOrgImageView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOrgImageView.setVisibility(View.INVISIBLE);
        }
        holder.layout.setOnClickListener(view -> {
            // A tap on the row already selected returns early, so the listener does not run again
            // for the same selection.
            if (Objects.equals(selectedOrgId, organization.id)) {
                return;
            }
            selectedOrgId = organization.id;
            // The tapped row is marked at once; notifyDataSetChanged then rebinds all rows, which
            // clears the mark on the previously selected row.
            holder.selectedOrgImageView.setVisibility(View.VISIBLE);
            OrgListFragment.this.notifyDataSetChanged();
            orgSelectionChangeListener.run();
        });
    }

    @Override
    public int getItemCount() {
        return organizations.size();
    }

    public String getSelectedOrgId() {
        return selectedOrgId;
    }

    /**
     * Caches the views of one inflated org_row so binding does not search the view tree each time.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public final RelativeLayout layout;
        public final TextView orgNameTextView;
        public final TextView orgRoleTextView;
        public final ImageView selectedOrgImageView;

        public ListViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.row_item);
            orgNameTextView = view.findViewById(R.id.org_name);
            orgRoleTextView = view.findViewById(R.id.org_role);
            selectedOrgImageView = view.findViewById(R.id.org_selected);
        }
    }
}
