/*
 * Helpers that drive MainActivity's bottom navigation and read the Library list back as a set of
 * titles, plus the title sets expected for each organisation. open taps a tab and settles;
 * expectLibrary builds on it, finds LibraryFragment by its class-name tag and polls the
 * RecyclerView until its rows match.
 */
package com.lorlevik.frontline.ui.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.ui.library.LibraryFragment;

import host.Device;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home screen's tabs as the user sees them. */
public final class Tabs {

    /**
     * Sets ignore order and collapse duplicates, so the comparison holds however the list sorts
     * its rows.
     */
    public static final Set<String> NORTH_PLANT = titles("Pump inspection", "alarm panel check", "<Untitled>", "#2 Conveyor belt");
    public static final Set<String> SOUTH_DEPOT = titles("3-way valve service", "_Safety walk", "Winch brake test");

    private Tabs() {
    }

    private static Set<String> titles(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }

    /** Taps a tab of the bottom navigation. */
    public static void open(Device device, MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        device.settle();
    }

    /** Opens the Library tab and waits until it lists the given titles. */
    public static void expectLibrary(Device device, MainActivity main, Set<String> expected) {
        open(device, main, R.id.navigation_library_menu);
        LibraryFragment library = (LibraryFragment) main.getSupportFragmentManager()
                .findFragmentByTag(LibraryFragment.class.getName());
        // requireView throws IllegalStateException when the fragment has no view; the open and
        // settle above let it be created.
        RecyclerView list = library.requireView().findViewById(R.id.expereinceListView);
        try {
            // waitUntil's timeout error names only the top activity; the catch repeats the
            // comparison as assertEquals so the failure shows expected and actual titles.
            device.waitUntil(() -> libraryTitles(list).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, libraryTitles(list));
        }
    }

    private static Set<String> libraryTitles(RecyclerView list) {
        Set<String> titles = new HashSet<>();
        // Reads only the rows attached as child views, so a list longer than its laid-out area
        // reports just those titles.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.procedureNameTextBox)).getText().toString());
        }
        return titles;
    }
}
