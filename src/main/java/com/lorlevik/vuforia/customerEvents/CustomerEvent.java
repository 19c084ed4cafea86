/*
 * Builds one event as a JSON object through chained add calls, then hands it to the owning
 * CustomerEventService through record. Each add writes straight into the json field, so a later
 * call with the same key replaces the earlier value. JSON errors are rethrown as unchecked
 * RuntimeExceptions. Dates are stored as GMT text with milliseconds. Attachments and client-only
 * properties go into nested objects that are created the first time they are needed.
 */
package com.lorlevik.vuforia.customerEvents;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerEvent
{
    public static final String AppSessionIdKey = "appSessionId";
    public static final String OrgIdKey = "orgId";
    public static final String EventTypeKey = "eventType";
    public static final String SubjectIdKey = "subjectId";
    public static final String CreatedOnKey = "createdOn";
    public static final String EventNumberKey = "eventNumber";
    public static final String UserIdKey = "userId";
    public static final String AttachmentsKey = "attachments";
    public static final String ClientOnlyPropertiesKey = "clientOnlyProperties";
    public static final String LocalIdKey = "localId";

    /**
     * Mutated in place by every add method. Because record serializes it to text, the event can
     * still be edited and recorded again afterwards.
     */
    private final JSONObject json = new JSONObject();

    private final CustomerEventService service;

    CustomerEvent(CustomerEventService service)
    {
        this.service = service;
    }

    public CustomerEvent add(String name, String value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public CustomerEvent add(String name, long value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public CustomerEvent add(String name, double value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public CustomerEvent add(String name, boolean value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets a fresh formatter on each call, because SimpleDateFormat is not thread-safe. For
     * example, a Date at epoch millisecond 0 is stored as 1970-01-01T00:00:00.000Z.
     */
    public CustomerEvent add(String name, Date value) {
        try {
            json.put(name, getDateFormat().format(value));
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public CustomerEvent addAttachment(String attachmentName, String contentType) {
        return addAttachment(attachmentName, contentType, false);
    }

    /**
     * Maps the name to its content type string. When deleteOnceSent is true, it maps the name to
     * an object instead; for example, ("a.png", "image/png", true) stores
     * {"a.png":{"contentType":"image/png","deleteOnceSent":true}} under attachments. A repeated
     * name overwrites its earlier entry.
     */
    public CustomerEvent addAttachment(String attachmentName, String contentType, boolean deleteOnceSent) {
        try {
            // optJSONObject yields null when the key is missing or holds a non-object, and in that
            // case a new object replaces whatever was there.
            JSONObject jsonAttachments = json.optJSONObject(AttachmentsKey);
            if (jsonAttachments == null) {
                jsonAttachments = new JSONObject();
                json.put(AttachmentsKey, jsonAttachments);
            }
            if (deleteOnceSent) {
                JSONObject attachmentData = new JSONObject();
                attachmentData.put("contentType", contentType);
                attachmentData.put("deleteOnceSent", true);
                jsonAttachments.put(attachmentName, attachmentData);
            } else {
                jsonAttachments.put(attachmentName, contentType);
            }
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges every key of the argument into the nested clientOnlyProperties object and overwrites
     * equal keys. A null argument leaves the event unchanged.
     */
    public CustomerEvent addClientOnlyProperties(JSONObject attrsAsJson) {
        if (attrsAsJson != null) {
            try {
                JSONObject jsonAttrs = json.optJSONObject(ClientOnlyPropertiesKey);
                if (jsonAttrs == null) {
                    jsonAttrs = new JSONObject();
                    json.put(ClientOnlyPropertiesKey, jsonAttrs);
                }

                Iterator<String> itr = attrsAsJson.keys();
                while (itr.hasNext()) {
                    String name = itr.next();
                    jsonAttrs.put(name, attrsAsJson.opt(name));
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /**
     * Copies each top-level key into the event itself, so keys such as eventType or attachments in
     * the argument replace values set earlier.
     */
    public CustomerEvent add(JSONObject attrsAsJson) {
        if (attrsAsJson != null) {
            Iterator<String> itr = attrsAsJson.keys();
            while (itr.hasNext()) {
                String name = itr.next();
                try {
                    json.put(name, attrsAsJson.opt(name));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return this;
    }

    /**
     * Public so other code can parse or format dates in the same GMT, millisecond-precision layout
     * that add(String, Date) writes.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

    /**
     * Can be called more than once, and each call sends the current state of the JSON.
     */
    public void record() {
        service.record(json);
    }

    @Override
    public String toString() {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
