// Host stand-in for the AR engine's side of the procedure player (the engine is not available on
// these machines): it receives what Java sends through UnityPlayer.UnitySendMessage and answers by
// calling the public (and, as a native engine may, the non-public) methods of the current
// DaltonPlayerActivity and of the ProcedureAtomAndroidUX it constructs. Bootstrapper messages start
// the player and load or unload experiences; an experience and its procedure document are fetched
// through DPUtilities with the activity's header provider (https, or the file: URLs of a downloaded
// copy) and handed to the atom as sxsl objects; the procedure bridge's messages get the answers the
// atom waits for. The licence key is never accepted, so there is no camera, tracking or 3D content:
// messages for those, and those the engine would record as customer events, are only logged.
// Messages are handled one at a time on the engine's own thread, in the order they were sent.
// Installed by DevicePlugin before each start.
package host;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.ProcedureAtomAndroidUX;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Action;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Asset;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Procedure;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Resource;
import com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl.Step;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Engine implements UnityPlayer.MessageReceiver {

    /** The game object that starts the player and loads experiences. */
    static final String BOOTSTRAPPER = "DPUCBootstrapper";
    /** The game object of the procedure atom, named to the atom when it is constructed. */
    static final String PROCEDURE_BRIDGE = "ProcedureAtomBridge";

    private static final String LOG_TAG = "Engine";

    private static volatile Engine installed;

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Engine");
        t.setDaemon(true);
        return t;
    });

    /** Loaded experiences by URL (without the fragment), in load order. */
    private final Map<String, Experience> experiences = new LinkedHashMap<>();
    private JSONObject launchArgs = new JSONObject();

    /** One loaded experience and the state the engine keeps for its procedure. */
    private static final class Experience {
        final String uri;
        final ProcedureAtomAndroidUX atom;
        /** null while no mode is chosen, then "preview" or the id of a recorded session. */
        String executionSessionId;
        /** A step asked for before a mode was chosen, shown once it is. */
        Integer pendingStep;

        Experience(String uri, ProcedureAtomAndroidUX atom) {
            this.uri = uri;
            this.atom = atom;
        }
    }

    /** Makes a new engine the receiver of the player's messages. */
    public static void install() {
        installed = new Engine();
        UnityPlayer.setMessageReceiver(installed);
    }

    /**
     * The atom of the procedure loaded last, or null; for tests that call the atom as the engine
     * would.
     */
    public static ProcedureAtomAndroidUX procedureAtom() {
        Engine engine = installed;
        if (engine == null) {
            return null;
        }
        Experience last = engine.lastExperience();
        return last != null ? last.atom : null;
    }

    @Override
    public void onMessage(String gameObject, String method, String message) {
        thread.execute(() -> {
            try {
                handle(gameObject, method, message);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Failed to handle " + gameObject + "." + method, t);
            }
        });
    }

    private void handle(String gameObject, String method, String message) throws Exception {
        if (gameObject.equals(BOOTSTRAPPER)) {
            switch (method) {
                case "SetSecrets":
                    Log.i(LOG_TAG, "SetSecrets: the licence key is not accepted; no camera or tracking");
                    return;
                case "StartDaltonPlayer":
                    startPlayer(message);
                    return;
                case "LoadExperience":
                    load(withoutFragment(message), fragment(message));
                    return;
                case "UnloadExperience":
                    unload(withoutFragment(message));
                    return;
                case "ToggleExperience":
                    if (experience(withoutFragment(message)) != null) {
                        unload(withoutFragment(message));
                    } else {
                        load(withoutFragment(message), fragment(message));
                    }
                    return;
            }
        } else if (gameObject.equals(PROCEDURE_BRIDGE)) {
            Experience experience = lastExperience();
            if (experience != null && onProcedureMessage(experience, method, message)) {
                return;
            }
        }
        Log.i(LOG_TAG, "Logged: " + gameObject + "." + method + " " + message);
    }

    // ---- bootstrapper ---------------------------------------------------------------------------

    private void startPlayer(String launchArgsJson) throws Exception {
        synchronized (experiences) {
            experiences.clear();
        }
        launchArgs = new JSONObject(launchArgsJson);
        Log.i(LOG_TAG, "StartDaltonPlayer");
        call(activity(), "onDaltonPlayerInitialized", true);
        String initialExperience = launchArgs.optString("initialExperience");
        if (!initialExperience.isEmpty()) {
            load(withoutFragment(initialExperience), fragment(initialExperience));
        }
    }

    private void load(String uri, Map<String, String> options) throws Exception {
        DaltonPlayerActivity activity = activity();
        boolean redundant = experience(uri) != null;
        call(activity, "onExperienceLoadRequested", uri, redundant);
        if (redundant) {
            call(activity, "onExperienceLoaded", uri);
            return;
        }
        call(activity, "onExperienceLoading", uri, UUID.randomUUID().toString());

        JSONObject experienceJson;
        try {
            experienceJson = new JSONObject(fetch(activity, uri));
        } catch (Exception e) {
            call(activity, "onExperienceLoadFailed", uri, e);
            if (experiences.isEmpty()) {
                call(activity, "onAllExperiencesUnloaded");
            }
            return;
        }
        JSONObject metadata = experienceJson.optJSONObject("metadata");
        Experience experience = new Experience(uri, new ProcedureAtomAndroidUX(uri, PROCEDURE_BRIDGE,
                metadata != null ? string(metadata, "title") : null,
                launchArgs.optBoolean("ProcedureAtom.AdvancedMenuOptions"), launchArgs.toString()));
        synchronized (experiences) {
            experiences.put(uri, experience);
        }
        call(activity, "onExperienceLoaded", uri);

        String documentUri = URI.create(uri).resolve(experienceJson.getString("procedure")).toString();
        Procedure procedure;
        try {
            procedure = procedure(documentUri, new JSONObject(fetch(activity, documentUri)));
        } catch (Exception e) {
            experience.atom.onProcedureLoadFailure(e);
            return;
        }
        int initialStep = options.containsKey("ProcedureAtom.InitialStepIndex")
                ? Integer.parseInt(options.get("ProcedureAtom.InitialStepIndex")) : -1;
        String lastVisitPublishDate = options.get("ProcedureAtom.ProcedurePublishDateLastVisit");
        boolean changed = lastVisitPublishDate != null && procedure.publishDate != null
                && !lastVisitPublishDate.equals(DPUtilities.getISO8601DateFormat().format(procedure.publishDate));
        // A resumed session is known before the procedure is shown, so the overview shows it.
        String executionSessionId = options.get("ProcedureAtom.ExecutionSessionId");
        if (executionSessionId != null) {
            experience.executionSessionId = executionSessionId;
            experience.atom.onExecutionSessionId(executionSessionId);
        }
        experience.atom.initializeWithProcedureData(procedure, initialStep, changed, UUID.randomUUID().toString(), null);
    }

    private void unload(String uri) throws Exception {
        DaltonPlayerActivity activity = activity();
        Experience experience = experience(uri);
        call(activity, "onExperienceUnloadRequested", uri, experience == null);
        if (experience == null) {
            return;
        }
        synchronized (experiences) {
            experiences.remove(uri);
        }
        experience.atom.removeUX();
        call(activity, "onExperienceUnloaded", uri);
        if (experiences.isEmpty()) {
            call(activity, "onAllExperiencesUnloaded");
        }
    }

    // ---- procedure bridge -----------------------------------------------------------------------

    /** @return false for a message that is only logged */
    private boolean onProcedureMessage(Experience experience, String method, String message) throws Exception {
        ProcedureAtomAndroidUX atom = experience.atom;
        switch (method) {
            case "SetPreviewMode":
                // The first answer of a session decides its mode; later ones, such as the record
                // request that follows a preview request, change nothing until the session ends.
                Log.i(LOG_TAG, "SetPreviewMode " + message);
                if (message.isEmpty()) {
                    experience.pendingStep = null;
                    return true;
                }
                if (experience.executionSessionId == null) {
                    experience.executionSessionId = Boolean.parseBoolean(message) ? "preview" : UUID.randomUUID().toString();
                    atom.onExecutionSessionId(experience.executionSessionId);
                    if (!experience.executionSessionId.equals("preview")) {
                        atom.onProcedureStartEventFired(now());
                    }
                }
                if (experience.pendingStep != null) {
                    atom.showStep(experience.pendingStep);
                    experience.pendingStep = null;
                }
                return true;
            case "GoToStep":
                Log.i(LOG_TAG, "GoToStep " + message);
                if (experience.executionSessionId == null) {
                    experience.pendingStep = Integer.parseInt(message);
                    atom.onDecideAboutPreviewMode();
                } else {
                    atom.showStep(Integer.parseInt(message));
                }
                return true;
            case "GoBackToOverview":
                Log.i(LOG_TAG, "GoBackToOverview " + message);
                boolean restart = Boolean.parseBoolean(message);
                if (restart) {
                    experience.executionSessionId = null;
                }
                atom.showOverview(restart, restart);
                return true;
            case "EndProcedure":
                Log.i(LOG_TAG, "EndProcedure " + message);
                experience.executionSessionId = null;
                atom.onProcedureEndEventFired(now(), DPUtilities.capitalize(message));
                return true;
            case "ExitProcedure":
                Log.i(LOG_TAG, "ExitProcedure");
                unload(experience.uri);
                return true;
            default:
                return false;
        }
    }

    // ---- the procedure document -----------------------------------------------------------------

    /**
     * Builds the sxsl objects from the document's fields (one per constructor argument, as the
     * stand-in server's Content describes); relative URIs resolve against the document's URL.
     */
    private static Procedure procedure(String documentUri, JSONObject document) throws JSONException {
        URI base = URI.create(documentUri);
        List<Step> steps = new ArrayList<>();
        JSONArray stepsJson = document.getJSONArray("steps");
        for (int i = 0; i < stepsJson.length(); i++) {
            JSONObject step = stepsJson.getJSONObject(i);
            List<Action> actions = new ArrayList<>();
            JSONArray actionsJson = step.getJSONArray("actions");
            for (int j = 0; j < actionsJson.length(); j++) {
                JSONObject action = actionsJson.getJSONObject(j);
                List<Asset> assets = new ArrayList<>();
                JSONArray referencesJson = action.getJSONArray("references");
                for (int k = 0; k < referencesJson.length(); k++) {
                    JSONObject asset = referencesJson.getJSONObject(k);
                    List<Resource> resources = new ArrayList<>();
                    JSONArray resourcesJson = asset.getJSONArray("resources");
                    for (int l = 0; l < resourcesJson.length(); l++) {
                        JSONObject resource = resourcesJson.getJSONObject(l);
                        resources.add(new Resource(resolve(base, string(resource, "uri")),
                                string(resource, "resourceType"), string(resource, "mimeType")));
                    }
                    assets.add(new Asset(resources, resolve(base, string(asset, "thumbnail"))));
                }
                actions.add(new Action(string(action, "type"), string(action, "instructions"), assets));
            }
            List<String> contextIds = new ArrayList<>();
            JSONArray contextIdsJson = step.getJSONArray("contextIds");
            for (int j = 0; j < contextIdsJson.length(); j++) {
                contextIds.add(contextIdsJson.getString(j));
            }
            steps.add(new Step(step.getInt("index"), string(step, "id"), string(step, "introduction"), actions,
                    contextIds, step.optBoolean("hasARContext"), string(step, "acknowledgementType")));
        }
        return new Procedure(documentUri, string(document, "title"), string(document, "versionDisplayName"),
                string(document, "lastModifiedDate"), resolve(base, string(document, "previewUri")),
                document.optBoolean("serialNumberRequired"), steps);
    }

    private static String fetch(Activity activity, String uri) throws Exception {
        return DPUtilities.getAsUtf8String(activity, Uri.parse(uri), ((DaltonPlayerActivity) activity).getHttpHeaderProvider(),
                CancellationToken.newToken(), null);
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static DaltonPlayerActivity activity() {
        return (DaltonPlayerActivity) UnityPlayer.currentActivity;
    }

    private Experience experience(String uri) {
        synchronized (experiences) {
            return experiences.get(uri);
        }
    }

    private Experience lastExperience() {
        synchronized (experiences) {
            Experience last = null;
            for (Experience experience : experiences.values()) {
                last = experience;
            }
            return last;
        }
    }

    private static String withoutFragment(String uri) {
        int hash = uri.indexOf('#');
        return hash < 0 ? uri : uri.substring(0, hash);
    }

    /** The launch options in the URL's fragment, as ProcedureService encodes them. */
    private static Map<String, String> fragment(String uri) {
        Map<String, String> options = new HashMap<>();
        int hash = uri.indexOf('#');
        if (hash < 0) {
            return options;
        }
        for (String pair : uri.substring(hash + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                options.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return options;
    }

    private static String resolve(URI base, String uri) {
        return uri == null || uri.isEmpty() ? uri : base.resolve(uri).toString();
    }

    /** The string value of the field, or null when it is absent or JSON null. */
    private static String string(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    private static String now() {
        return DPUtilities.getISO8601DateFormat().format(new Date());
    }

    /** Calls a method of the activity as the engine does, whatever its access. */
    private static void call(DaltonPlayerActivity activity, String name, Object... args) throws Exception {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        method.invoke(activity, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw (Exception) e.getCause();
                    }
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
