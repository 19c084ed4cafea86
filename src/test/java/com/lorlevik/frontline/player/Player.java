package com.lorlevik.frontline.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.ProcedurePlayerActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SignedInApp;
import com.lorlevik.frontline.service.HeaderProvider;
import com.lorlevik.frontline.ui.library.LibraryFragment;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import host.Device;
import server.StubServer;

import io.getstream.photoview.PhotoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user of the player does and sees, for the player's tests. */
public final class Player {

    private static final int PAGER = com.lorlevik.vuforia.dpuc.R.id.step_view_pager;

    private Player() {
    }

    /** Starts the app signed in as the user (SignedInApp), choosing this organisation when the sign-in asks for one. */
    public static MainActivity start(Device device, String email, String organisation) {
        boolean signingIn = SignedInApp.signIn(device, email);
        if (signingIn && organisation != null) {
            Dialog orgs = waitForDialog(device, organisation);
            find(orgs.getWindow().getDecorView(), v -> v.getId() == R.id.row_item
                    && organisation.contentEquals(((TextView) v.findViewById(R.id.org_name)).getText())).get(0).performClick();
            orgs.findViewById(R.id.org_done).performClick();
        }
        return device.waitFor(MainActivity.class);
    }

    /** Opens the Library tab and taps the row with this title; returns the player once loaded. */
    public static ProcedurePlayerActivity openFromLibrary(Device device, MainActivity main, String title) {
        main.findViewById(R.id.navigation_library_menu).performClick();
        device.waitUntil(() -> libraryRow(main, title) != null);
        tap(device, libraryRow(main, title));
        ProcedurePlayerActivity player = device.waitFor(ProcedurePlayerActivity.class);
        device.waitUntil(() -> shown(player, com.lorlevik.vuforia.dpuc.R.id.hero_button));
        return player;
    }

    public static View libraryRow(MainActivity main, String title) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(LibraryFragment.class.getName())
                .requireView().findViewById(R.id.expereinceListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.procedureNameTextBox);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i).findViewById(R.id.procedureItemLayout);
            }
        }
        return null;
    }

    /** Taps the view with this id and lets the app and the engine answer. */
    public static void tap(Device device, Activity activity, int id) {
        tap(device, activity.findViewById(id));
    }

    /** Taps the view, which must be on screen and enabled, as a user would. */
    public static void tap(Device device, View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("Not tappable: " + view);
        }
        view.performClick();
        device.settle();
    }

    /**
     * The entry the server holds for this experience in a list of the organisation's "mystuff"
     * (lastvisited, bookmarks), or null; read with the app's request headers.
     */
    public static JSONObject serverEntry(Device device, String orgId, String list, String experienceUrl) throws Exception {
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return DPUtilities.getAsUtf8String(RuntimeEnvironment.getApplication(),
                        Uri.parse("https://" + StubServer.API_HOST + "/mystuff/" + orgId + "/" + list),
                        HeaderProvider.getInstance(), CancellationToken.newToken(),
                        (connection, token) -> DPUtilities.setForceRefresh(connection));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        device.waitUntil(answer::isDone);
        JSONArray items = new JSONObject(answer.get()).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("url").equals(experienceUrl)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the view with this id is on screen: it and its parents visible. */
    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The card of the step page in view, once the step pages show. */
    public static View currentStep(Activity player) {
        ViewPager2 pager = player.findViewById(PAGER);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (pages.getChildAdapterPosition(page) == pager.getCurrentItem()) {
                return page;
            }
        }
        return null;
    }

    /** The zoomable images under the view that show a loaded picture. */
    public static List<View> loadedImages(View root) {
        return find(root, v -> v instanceof PhotoView && ((PhotoView) v).getDrawable() instanceof BitmapDrawable);
    }

    /** Waits until the step pages show the step with this index label, e.g. "2 of 4". */
    public static View waitForStep(Device device, Activity player, String label) {
        device.waitUntil(() -> shown(player, PAGER) && currentStep(player) != null
                && label.equals(text(currentStep(player), com.lorlevik.vuforia.dpuc.R.id.card_index_label)));
        return currentStep(player);
    }

    /** The dialog in front, once one with this text shows. */
    public static Dialog waitForDialog(Device device, String text) {
        device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).isEmpty());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button of the dialog in front that shows this text. */
    public static void press(Device device, Dialog dialog, String button) {
        withText(dialog.getWindow().getDecorView(), button).get(0).performClick();
        device.settle();
    }

    /** The text views under the root that show this text. */
    public static List<View> withText(View root, String text) {
        return find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** The views under the root that match, in tree order. */
    public static List<View> find(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        collect(root, match, found);
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (match.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), match, found);
            }
        }
    }
}
