/*
 * Represents one loaded procedure. The constructor parses fixed metadata from strings, and the
 * object also keeps two observable, mutable pieces of run state: the start time and the serial
 * number. Once set, the start time can only be cleared to null, not replaced. The serial number is
 * stored raw and read back through a derived LiveData that DPUtilities.getCoallescedLiveData
 * builds lazily. The AR and acknowledgement flags are computed once from the steps.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class Procedure {
    private static final String LOG_TAG = Procedure.class.getSimpleName();
    private final MutableLiveData<Date> startTimeLiveData;
    private final MutableLiveData<String> serialNumberLiveData;
    public final Uri uri;
    public final String title;
    public final String versionDisplayName;
    public final Date publishDate;
    public final Uri thumbnailUri;
    public final boolean serialNumberRequired;
    public final List<Step> steps;
    public final boolean hasARContext;
    public final boolean allowsAcknowledgements;

    private LiveData<String> filteredSerialNumberLiveData;

    public Procedure(String procedureUri, String title, String versionDisplayName, String lastModifiedDate, String previewUri, boolean serialNumberRequired, List<Step> steps) {

        startTimeLiveData = new MutableLiveData<>();
        // Starts as an empty string, and setSerialNumber turns null into an empty string, so the
        // source never holds null.
        serialNumberLiveData = new MutableLiveData<>("");

        uri = Uri.parse(procedureUri);
        this.title = title;
        this.versionDisplayName = versionDisplayName;

        Date publishDate = null;
        if (lastModifiedDate != null && !lastModifiedDate.isEmpty()) {
            try {
                // A date that fails to parse is only logged and leaves publishDate null, just as a
                // null or empty input does.
                publishDate = DPUtilities.getISO8601DateFormat().parse(lastModifiedDate);
            } catch (ParseException e) {
                Log.d(LOG_TAG, "Error parsing last modified date", e);
            }
        }
        this.publishDate = publishDate;

        this.thumbnailUri = (previewUri != null && !previewUri.isEmpty()) ? Uri.parse(previewUri) : null;
        this.serialNumberRequired = serialNumberRequired;

        // The list is stored as given and not copied. Both flags below are computed once here, so
        // later changes to the list do not update them, and a null list throws
        // NullPointerException.
        this.steps = steps;
        this.hasARContext = steps.stream().anyMatch(step -> step.hasARContext);
        this.allowsAcknowledgements = steps.stream().anyMatch(Step::stepAllowsAcknowledgement);
    }

    public LiveData<Date> getStartTimeLiveData() {
        return startTimeLiveData;
    }

    public Date getStartTime() {
        return startTimeLiveData.getValue();
    }

    /**
     * When both the current and the new value are non-null, nothing changes, and a log line is
     * written only if they differ. Otherwise the new value is set. For example, setStartTime(t1)
     * then setStartTime(t2) keeps t1, while setStartTime(null) then setStartTime(t2) gives t2.
     */
    public void setStartTime(Date startTime) {
        Date currentStartTime = startTimeLiveData.getValue();
        if ((currentStartTime != null) && (startTime != null)) {
            if (!Objects.equals(currentStartTime, startTime)) {
                Log.d(LOG_TAG, "Ignoring attempt to modify start time");
            }

        } else {
            startTimeLiveData.setValue(startTime);
        }
    }

    public LiveData<String> getSerialNumberLiveData() {
        // Built on the first call and reused afterwards, so every observer shares one derived
        // instance.
        if (filteredSerialNumberLiveData == null) {
            filteredSerialNumberLiveData = DPUtilities.getCoallescedLiveData(serialNumberLiveData);
        }

        return filteredSerialNumberLiveData;
    }

    /* Serial number is guaranteed to be non-null. */
    public String getSerialNumber() {
        // requireNonNull throws NullPointerException if the derived LiveData currently holds null.
        return Objects.requireNonNull(getSerialNumberLiveData().getValue());
    }

    public void setSerialNumber(String sn) {
        this.serialNumberLiveData.setValue((sn != null) ? sn : "");
    }

    @Override
    public String toString() {
        return "Procedure{" +
                "uri=" + uri +
                ", title='" + title + '\'' +
                ", versionDisplayName='" + versionDisplayName + '\'' +
                ", publishDate=" + publishDate +
                ", thumbnailUri=" + thumbnailUri +
                ", steps.size()=" + steps.size() +
                '}';
    }
}
