/*
 * Fetches a procedure's metadata from an experience config URL in two network steps. A HEAD
 * request first checks the Content-Type, and only a matching type leads to fetching the config
 * JSON through APIService, which extractProcedureConfigMetaData then turns into SxslJsonMetadata.
 * A URL that is not a config, a failed config fetch and invalid JSON all reach the result callback
 * as null. Only a failed HEAD request reaches the error callback.
 */
package com.lorlevik.frontline.service;

import android.util.Log;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.data.SxslJsonMetadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcedureMetaDataExtractorService
{
    private static final FrontlineLogger log = new FrontlineLogger(ProcedureMetaDataExtractorService.class);

    public void getProcedureSxslData(final String experienceUrl,
                                     Consumer<SxslJsonMetadata> resultCallback,
                                     Consumer<ErrorCode> errorCallback)
    {
        // errorCallback is passed only to the HEAD check; later failures are reported as a null
        // result instead.
        checkProcedureJsonContents(experienceUrl,
                                (isProcedureConfig) ->
                                {
                                    if (isProcedureConfig)
                                    {
                                        APIService.getInstance().
                                                getProcedureConfigData(experienceUrl, null, null).
                                                whenComplete(((configData, throwable) ->
                                                {
                                                    if (throwable == null)
                                                    {
                                                        // Assumes the first element of the returned config
                                                        // data is the parsed JSON object.
                                                        SxslJsonMetadata sxslJsonMetadata = extractProcedureConfigMetaData(
                                                                experienceUrl, (JSONObject) configData[0]);
                                                        resultCallback.accept(sxslJsonMetadata);
                                                    }
                                                    else
                                                    {
                                                        log.log(Log.ERROR, throwable, "Failed to get procedure config data for %s", experienceUrl);
                                                        resultCallback.accept(null);
                                                    }
                                                }));
                                    }
                                    else
                                    {
                                        // not a procedure config, resulting data is null
                                        resultCallback.accept(null);
                                    }

                                },
                                errorCallback);
    }

    public void checkProcedureJsonContents(String url,
                                     Consumer<Boolean> resultCallback,
                                     Consumer<ErrorCode> errorCallback)
    {
        APIService.getInstance().
                doHeadRequest(url, true, null, null).
                whenComplete((result, throwable) ->
                {
                    if (throwable == null)
                    {
                        String contentType = result.getHeaderField("Content-Type");
                        // Exact string match, so a header that carries extra parameters after the
                        // media type is not treated as a procedure config.
                        boolean isProcedureConfig = Objects.equals(contentType, "application/vnd.ptc.experience+json");
                        resultCallback.accept(isProcedureConfig);
                    }
                    else
                    {
                        log.log(Log.ERROR, throwable, "Failed to check content type of %s", url);
                        errorCallback.accept(ErrorCode.getErrorCode(throwable));
                    }
                });
    }

    /**
     * experienceType "singleProcedure", a procedure path and a metadata object are required, and a
     * missing one gives null; a missing thumbnail or procedure list only leaves that field null.
     */
    public SxslJsonMetadata extractProcedureConfigMetaData(String experienceUrl, JSONObject jsonObject)
    {
        String experienceType = jsonObject.optString("experienceType");
        if (!Objects.equals(experienceType, "singleProcedure"))
        {
            log.log(Log.ERROR, "JSON is missing correct experience Type");
            return null;
        }

        String sxslUrl = jsonObject.optString("procedure");
        // optString yields an empty string when the key is missing, so this catches an absent
        // procedure entry.
        if (Objects.equals(sxslUrl, ""))
        {
            log.log(Log.ERROR, "JSON is missing procedure aka. sxsl url");
            return null;
        }
        URL procedureUrl;
        try
        {
            // Resolved against the experience URL, so a base ending in ".../exp/config.json" with
            // "proc.json" gives ".../exp/proc.json", while an absolute procedure URL replaces the
            // base entirely.
            procedureUrl = new URL(new URL(experienceUrl), sxslUrl);
        }
        catch (MalformedURLException e)
        {
            log.log(Log.ERROR, "Error while extracting sxsl procedure url");
            return null;
        }

        JSONObject metaDataJson = jsonObject.optJSONObject("metadata");
        if (metaDataJson == null)
        {
            log.log(Log.ERROR, "JSON is missing proper metadata");
            return null;
        }

        // description is always empty, and name is empty when metadata has no title.
        String name = metaDataJson.optString("title"), description = "", thumbnailUrl;

        String thumbnail = metaDataJson.optString("thumbnail");
        // Also treats the literal text "null" as an absent thumbnail, in the same way as an empty
        // string.
        if (Objects.equals(thumbnail, "") || Objects.equals(thumbnail, "null"))
        {
            thumbnailUrl = null;
            log.log(Log.ERROR, "JSON metadata is missing thumbnail");
        }
        else
        {
            try
            {
                // Relative thumbnail paths are resolved against the experience URL in the same way
                // as the procedure path.
                thumbnailUrl = new URL(new URL(experienceUrl), thumbnail).toString();
            }
            catch (MalformedURLException e)
            {
                thumbnailUrl = null;
                log.log(Log.ERROR, e, "Error while processing procedure thumbnail url" );
            }
        }
        String procedureId = null;
        JSONArray procedures = jsonObject.optJSONArray("procedures");
        if (procedures != null && procedures.length() > 0)
        {
            JSONObject firstProcedure = procedures.optJSONObject(0);
            // Only the first procedure's name is used; a first entry that is not an object, or an
            // empty name, leaves the id null.
            procedureId = firstProcedure != null ? firstProcedure.optString("name") : "";
            if (Objects.equals(procedureId, ""))
            {
                procedureId = null;
                log.log(Log.ERROR, "Procedure in list does not have an id");
            }
        }
        else
        {
            log.log(Log.ERROR, "JSON metadata does not have a valid list of procedures");
        }
        // procedureUrl is always non-null here, because every failure to build it returned
        // earlier.
        return new SxslJsonMetadata(name, description, experienceUrl, thumbnailUrl, procedureId, procedureUrl);
    }
}
