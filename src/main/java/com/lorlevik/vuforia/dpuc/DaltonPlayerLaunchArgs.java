package com.lorlevik.vuforia.dpuc;

/**
 * Names for Dalton Player launch args.
 */
public final class DaltonPlayerLaunchArgs {
    /** Authenticated user entitlements. */
    public static final String ENTITLEMENTS = "entitlements";
    /** Initial experience to launch. */
    public static final String INITIAL_EXPERIENCE = "initialExperience";
    /** Whether only a single experience can be loaded. */
    public static final String SINGLE_EXPERIENCE_MODE = "singleExperienceMode";
    /** Launch time in nanoseconds. */
    public static final String DP_LAUNCH_NANO_TIME = "dpLaunchNanoTime";
    /** ATOM debug visualization mode. */
    public static final String ATOM_DEBUG_VIS_MODE = "atomDebugVisualizationMode";
    /** Device Tracker debug visualization mode. */
    public static final String DEVICE_TRACKER_DEBUG_VIS_MODE = "deviceTrackerDebugVisualizationMode";
    /** Whether Advanced Menu Options will appear in the menu. */
    public static final String ENABLE_ADVANCED_MENU_OPTIONS = "ProcedureAtom.AdvancedMenuOptions";

    /**
     * Private so this constants holder cannot be created. Changing a string value changes the key
     * name itself.
     */
    private DaltonPlayerLaunchArgs() {}
}
