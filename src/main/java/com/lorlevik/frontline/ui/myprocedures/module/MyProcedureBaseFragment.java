/*
 * Common base for the procedure list tabs. It inflates the layout the subclass names, wires the
 * browse library button to MainActivity's library screen, and switches between the list and an
 * empty state view. Subclasses must assign emptyProcedureView, proceduresView and isDataAvailable
 * before calling changeUIStateVisibility. The empty view is hidden on every resume and visibility
 * change, and visibility changes are also passed to the first child fragment.
 */
package com.lorlevik.frontline.ui.myprocedures.module;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineUtils;

import java.util.List;

public abstract class MyProcedureBaseFragment extends Fragment {
    protected RelativeLayout emptyProcedureView;
    protected RelativeLayout proceduresView;
    /**
     * Boxed Boolean that changeUIStateVisibility unboxes, so it must be set before that call.
     */
    protected Boolean isDataAvailable;
    protected TextView procedureStatusTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getFragmentResource(), container, false);
        Button browseLibraryButton = root.findViewById(R.id.browseLibraryButton);
        // The host must be a MainActivity, because getCurrentActivity casts without a check.
        browseLibraryButton.setOnClickListener(v -> getCurrentActivity().showLibraryFragment());
        procedureStatusTextView = root.findViewById(R.id.procedureStatusText);
        return root;
    }

    public abstract int getFragmentResource();

    /**
     * String resource shown in the empty state when the network is up but no procedures were
     * found.
     */
    public abstract int getProcedureNotFoundErrorMessageId();

    protected void changeUIStateVisibility() {
        if (isDataAvailable) {
            emptyProcedureView.setVisibility(View.GONE);
            proceduresView.setVisibility(View.VISIBLE);
        } else {
            //If network is not available then modify the screen text to reflect the same
            String message;
            // The subclass message is used only when the network is available; otherwise the
            // network unavailable text is shown.
            if (FrontlineUtils.isNetworkAvailable()) {
                message = FrontlineUtils.getString(getCurrentActivity(), getProcedureNotFoundErrorMessageId());
            } else {
                message = FrontlineUtils.getString(getCurrentActivity(), R.string.network_currently_unavailable);
            }
            procedureStatusTextView.setText(message);
            emptyProcedureView.setVisibility(View.VISIBLE);
            proceduresView.setVisibility(View.GONE);
        }
    }

    protected MainActivity getCurrentActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding the empty view on every hide or show means it reappears only when
        // changeUIStateVisibility runs again.
        hideEmptyProcedureView();
        // When receives a visibility signal, notify the nested fragments
        if (isAdded()) {
            // Only the first fragment in the child manager is notified; any others are not.
            List<Fragment> fragmentNestedList = getChildFragmentManager().getFragments();
            if (!fragmentNestedList.isEmpty()) {
                fragmentNestedList.get(0).onHiddenChanged(hidden);
            }
        }
    }

    @Override
    public void onResume() {
        hideEmptyProcedureView();
        super.onResume();
    }

    private void hideEmptyProcedureView() {
        // The null check covers calls made before a subclass has assigned the view.
        if (emptyProcedureView != null && emptyProcedureView.getVisibility() != View.GONE) {
            emptyProcedureView.setVisibility(View.GONE);
        }
    }
}
