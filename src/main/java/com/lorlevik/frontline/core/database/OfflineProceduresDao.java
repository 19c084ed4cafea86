package com.lorlevik.frontline.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.core.download.ProcedureAsset;
import com.lorlevik.frontline.core.download.ProcedureExperienceItem;
import com.lorlevik.frontline.core.download.ProcedureItemBuilder;
import com.lorlevik.frontline.service.UserInfoService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * OfflineProceduresDao
 * 
 * The data access object (DAO) for OfflineProcedures
 * 
 */
public class OfflineProceduresDao {

	private static final FrontlineLogger log = new FrontlineLogger(OfflineProceduresDao.class);
	/**
	 * Starts true so the first isDirty() call reports changes. It is volatile so a value written
	 * by one thread is seen by the next isDirty() call on another thread.
	 */
	private static volatile boolean dirty = true;
	
	private final DatabaseManager dbManager = DatabaseManager.getInstance();
	
	
	/**
	 * Has the offlineProcedures table been modified since the last time markClean() was called?
	 * @return - True if the offlineProcedures table has been changed. False, otherwise
	 */
	public static boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Clear the dirty bit
	 */
	public static void markClean() {
		dirty = false;
	}
	
	/**
	 * Marks the offlineProcedures table as dirty to signal that some offline work has been done
	 */
	static void markDirty() {
		dirty = true;
	}
	
	/**
	 * Returns a sequence number that will increase on each call.
	 */
	public long incrementAndGetNextProjectNumber() {
		// The table holds at most one row. An empty table gets 1 inserted and 1 is returned; a
		// stored 5 becomes 6 and 6 is returned.
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			long result = 0l;
			boolean foundRecord = false;
			// The read and the write share one transaction, so two callers cannot read the same
			// value and return the same number.
			db.beginTransaction();
			try (Cursor cursor = db.query("nextProjectNumber", new String[]{"sequenceValue"}, null, null, null, null, null)) {
				if (cursor.moveToFirst()) {
					foundRecord = true;
					result = cursor.getLong(cursor.getColumnIndex("sequenceValue"));
				}
				result++;

				ContentValues values = new ContentValues();
				values.put("sequenceValue", result);
				if(foundRecord) {
					// A null where clause updates every row, which relies on the table holding a
					// single row.
					db.update("nextProjectNumber", values, null, null);
				} else {
					db.insert("nextProjectNumber", null, values);
				}
				// Without this, endTransaction rolls back and the returned number is not stored.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			return result;
		}
	}
	
	/**
	 * Lookup all offline procedures for current user, optionally restricted to one experience url.
	 *
	 * This operation queries the <code>offlineProcedures</code> table.
	 *
	 * @return - A list of {@link ProcedureExperienceItem} instances for the current user.
	 */
	public List<ProcedureExperienceItem> getOfflineProcedures(String experienceUrl) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			return getOfflineProcedures(db, experienceUrl, false);
		}
	}

	/**
	 * @see #getOfflineProcedures(String)
	 */
	public List<ProcedureExperienceItem> getOfflineProceduresForCurrentOrg() {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			return getOfflineProcedures(db, null, true);
		}
	}

	/**
	 * Lookup all offline procedures for current user.
	 *
	 * This operation queries the <code>offlineProcedures</code> table.
	 *
	 * @param db The SQLiteDatabase instance
	 *
	 * @return - A list of {@link ProcedureExperienceItem} instances for the current user.
	 */
	private List<ProcedureExperienceItem> getOfflineProcedures(SQLiteDatabase db, String experienceUrl, boolean useCurrentUserOrg) {

		// Returns an empty list, never null, when nothing matches. It also returns an empty list
		// when useCurrentUserOrg is set and no org is known.
		final List<ProcedureExperienceItem> procedures = new ArrayList<>();

		// isolate column names
		final String columns[] = {
				"url",
				"jsonUrl",
				"resourceId",
				"title",
				"description",
				"localDirName",
				"thumbnail_url",
				"downloadStatus",
				"totalMemory",
				"stepCount",
				"procedureETag",
				"procedureLastModified",
		};
		List<String> columnList = Arrays.asList(columns);

		// Starts with " where" because it is appended straight into the raw SQL. selectionArgs
		// must follow the same order as the ? placeholders: userId, then url, then orgId.
		String selection = " where userId=?";
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(getUserId());

		if (experienceUrl != null) {
			selection += " AND url=?";
			selectionArgs.add(experienceUrl);
		}
		if(useCurrentUserOrg) {
			String orgId = UserInfoService.getInstance().getLoggedInUserOrgId();
			if (orgId != null) {
				selectionArgs.add(orgId);
				selection += " AND orgId=?";
			} else {
				// With no org no row could match, so the query is skipped.
				return procedures;
			}
		}

		//Execute query
		final String query = "select " + TextUtils.join(",", columnList) + " from offlineProcedures"
				+ selection + " order by lastUpdated desc";
		try (Cursor cursor = db.rawQuery(query, getArray(selectionArgs))) {

			// get column indexes
			final int iUrl = cursor.getColumnIndex("url");
			final int iJsonUrl = cursor.getColumnIndex("jsonUrl");
			final int iResourceId = cursor.getColumnIndex("resourceId");
			final int iProcedureTitle = cursor.getColumnIndex("title");
			final int iProcedureDescription = cursor.getColumnIndex("description");
			final int iLocalDirName = cursor.getColumnIndex("localDirName");
			final int iThumbnailUrl = cursor.getColumnIndex("thumbnail_url");
			final int iStatus = cursor.getColumnIndex("downloadStatus");
			final int iTotalMemory = cursor.getColumnIndex("totalMemory");
			final int iStepCount = cursor.getColumnIndex("stepCount");
			final int iLastModified = cursor.getColumnIndex("procedureLastModified");
			final int iETag = cursor.getColumnIndex("procedureETag");

			if (cursor.moveToFirst()) {

				do {
					final String procedureUrl = cursor.getString(iUrl);
					final String jsonUrl = cursor.getString(iJsonUrl);
					final String resourceId = cursor.getString(iResourceId);
					final String procedureTitle = cursor.getString(iProcedureTitle);
					final String procedureDescription = cursor.getString(iProcedureDescription);
					final String localDirName = cursor.getString(iLocalDirName);
					final String thumbnailUrl = cursor.getString(iThumbnailUrl);
					// The stored text must be a ProcedureStatus name. valueOf throws on anything
					// else, including null, and that ends the whole read.
					final String status = cursor.getString(iStatus);
					final String lastModified = cursor.getString(iLastModified);
					final String eTag = cursor.getString(iETag);

					final int totalMemory = cursor.getInt(iTotalMemory);

					final int stepCount = cursor.getInt(iStepCount);

					// set fields on a new builder and build a procedure item
					final ProcedureExperienceItem procedure =
							new ProcedureItemBuilder()
									.setExperienceUrl(procedureUrl)
									.setJsonUrl(jsonUrl)
									.setResourceId(resourceId)
									.setTitle(procedureTitle)
									.setDescription(procedureDescription)
									.setDirectoryName(localDirName)
									.setThumbnailUrl(thumbnailUrl)
									.setProcedureStatus(OfflineProceduresDao.ProcedureStatus.valueOf(status))
									.setProgressPercentage(0)
									.setTotalMemory(totalMemory)
									.setStepCount(stepCount)
									.seteTag(eTag)
									.setLastModified(lastModified)
									.build();
					// Progress is not stored in the table, so every item built here starts at 0
					// percent.
					procedures.add(procedure);
				} while (cursor.moveToNext());
			}
		}
		return procedures;
	}

	/**
	 * Copies the list into the String[] form that rawQuery takes for its bind arguments.
	 */
	private String[] getArray(List<String> inputList) {
		String[] retArray = new String[inputList.size()];
		for (int i = 0; i < inputList.size(); i++) {
			retArray[i] = inputList.get(i);
		}
		return retArray;
	}

	/**
	 * Every query and write is scoped to the user logged in at the time of the call.
	 */
	private String getUserId() {
		return UserInfoService.getInstance().getLoggedInUserId();
	}

	private String getExperienceUrl(SQLiteDatabase db, String jsonUrl) {

		// Returns null when no row matches jsonUrl for the current user.
		String experienceUrl = null;

		// isolate column names
		final String columns[] = {
				"url",
		};
		List<String> columnList = Arrays.asList(columns);

		//Execute query
		final String query = "select " + TextUtils.join(",", columnList) + " from offlineProcedures"
				+ " where jsonUrl=?" + " AND userId=?" + " order by lastUpdated desc";
		try (Cursor cursor = db.rawQuery(query, jsonUrl != null ? new String[]{jsonUrl, getUserId()} : null)) {

			// get column indexes
			final int iUrl = cursor.getColumnIndex("url");

			if (cursor.moveToFirst()) {

				do {
					experienceUrl = cursor.getString(iUrl);
				} while (cursor.moveToNext());
			}
		}
		return experienceUrl;
	}

	private List<ProcedureAsset> getProcedureAssets(SQLiteDatabase db, String experienceUrl, String procedureDirName) {

		// Asset rows are scoped by user, procedure url and directory. Two copies of one procedure
		// in different directories therefore keep separate asset lists.
		final List<ProcedureAsset> assets = new ArrayList<>();

		// isolate column names
		final String columns[] = {
				"remoteAssetUrl",
				"localFileName",
				"downloadStatus",
		};
		List<String> columnList = Arrays.asList(columns);

		String selection = " where userId=?";
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(getUserId());

		selection += " AND experienceUrl=?";
		selectionArgs.add(experienceUrl);

		selection += " AND localDirName=?";
		selectionArgs.add(procedureDirName);

		final String query = "select " + TextUtils.join(",", columnList) + " from offlineProcedureAssets"
				+ selection;

		//Execute query
		try (Cursor cursor = db.rawQuery(query, getArray(selectionArgs))) {

			// get column indexes
			final int iAssetUrl = cursor.getColumnIndex("remoteAssetUrl");
			final int iLocalFileName = cursor.getColumnIndex("localFileName");
			final int iAssetStatus = cursor.getColumnIndex("downloadStatus");

			if (cursor.moveToFirst()) {

				do {
					final String url = cursor.getString(iAssetUrl);
					final String localFile = cursor.getString(iLocalFileName);
					final String status = cursor.getString(iAssetStatus);
					// The stored status must be an AssetStatus name, as written by
					// createOrUpdateOfflineAsset. valueOf throws otherwise.
					final AssetStatus enumStatus = AssetStatus.valueOf(status);

					log.log(Log.VERBOSE,
							"OfflineProcedure: Got Asset assetUrl: %s, localFileName: %s, " +
									"assetStatus: %s for procedure %s"
							, url, localFile, enumStatus.name(), experienceUrl);
					assets.add(new ProcedureAsset(localFile, url, enumStatus));
				} while (cursor.moveToNext());
			} else {
				log.log(Log.DEBUG, "OfflineProcedure: There is no Asset for procedure %s",
						experienceUrl);
			}
		}
		return assets;
	}

	private void recordOfflineProcedure(SQLiteDatabase db, ProcedureExperienceItem procedureItem,
	                                    String experienceUrl, String orgId, String status,
	                                    long lastModified, boolean update) {

		// fill in the values for the SQL insert
		ContentValues values = new ContentValues();
		// lastModified fills lastUpdated on every write but creationDate only on insert, so an
		// update keeps the original creation time.
		values.put("url", experienceUrl);
		values.put("resourceId", procedureItem.getResourceId());
		values.put("title", procedureItem.getTitle());
		values.put("description", procedureItem.getDescription());
		values.put("localDirName", procedureItem.getLocalDirectoryName());
		values.put("jsonUrl", procedureItem.getJsonUrl());
		values.put("userId", getUserId());
		values.put("orgId", orgId);
		values.put("downloadStatus", status);
		values.put("thumbnail_url", procedureItem.getThumbnailUrl());
		values.put("totalMemory", procedureItem.getTotalMemory());
		values.put("lastUpdated", lastModified);
		// A negative step count is not written. An update then keeps the stored value, and an
		// insert gets the column default.
		if (procedureItem.getStepCount() >= 0) {
			values.put("stepCount", procedureItem.getStepCount());
		}

		if (!update) {
			values.put("creationDate", lastModified);
			db.insert("offlineProcedures", null, values);
		} else {// Update for an existing procedure
			String whereClause = "url=?" + " AND localDirName=?";
			String[] whereArgs = {
					experienceUrl,
					procedureItem.getLocalDirectoryName(),
			};

			db.update("offlineProcedures", values, whereClause, whereArgs);
		}
		// Marks dirty even when the update matched no row.
		markDirty();
	}

	public Object[] getProcedureETagAndLastModified(String experienceUrl) {
		// Returns {eTag as String, lastModified as Long} for the first matching row of the current
		// user, or null when there is none.
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			String[] columnNames = new String[]{
					"procedureETag",
					"procedureLastModified"
			};

			String whereClause = "url=? AND userId=?";
			String[] whereArgs = new String[]{
					experienceUrl,
					getUserId(),
			};

			try (Cursor cursor = db.query(
					"offlineProcedures",
					columnNames,
					whereClause,
					whereArgs,
					null,
					null,
					null)) {

				if (cursor.moveToFirst()) {
					return new Object[]{
							cursor.getString(cursor.getColumnIndex("procedureETag")),
							cursor.getLong(cursor.getColumnIndex("procedureLastModified")),
					};
				}
			}
		}
		return null;
	}

	/**
	 * Creates or Updates and asset table value, depending upon the isUpdate boolean passed.
	 *
	 * This operation writes to the <code>offlineProcedureAssets</code> table.
	 *
	 * @param db            The SQLiteDatabase db instance.
	 * @param procedureAsset A ProcedureAsset object of the asset being updated.
	 * @param procedureUrl    A string url of the procedural parent.
	 * @param orgId         A string id of the parent organization.
	 * @param isUpdate      A boolean for determining if the table value is just being updated
	 *                      or should be created and added to the table.
	 */
	private void createOrUpdateOfflineAsset(SQLiteDatabase db, ProcedureAsset procedureAsset, String procedureUrl,
	                                        String orgId, boolean isUpdate, String procedureDirName) {
		// fill in the values for the SQL insert
		ContentValues values = new ContentValues();
		// On update the row is found by local file, procedure url, user and directory. Only the
		// remote url, status and org actually change.
		values.put("remoteAssetUrl", procedureAsset.getRemoteUrl());
		// The enum is stored by name. getProcedureAssets reads it back with valueOf, so the two
		// must stay in step.
		values.put("downloadStatus", procedureAsset.getAssetStatus().toString());
		values.put("localFileName", procedureAsset.getLocalFilePath());
		values.put("experienceUrl", procedureUrl);
		values.put("userId", getUserId());
		values.put("orgId", orgId);
		values.put("localDirName", procedureDirName);

		//Log the creation or update
		final String action = isUpdate ? "Updating" : "Creating";
		log.log(Log.VERBOSE, "OfflineProcedure: " + action + " Asset remoteUrl: %s, " +
						"localFile: %s, procedureUrl: %s, AssetStatus: %s",
				procedureAsset.getRemoteUrl(), procedureAsset.getLocalFilePath(), procedureUrl,
				procedureAsset.getAssetStatus().name());

		if (isUpdate) {
			//Update the table with the new information
			db.update("offlineProcedureAssets", values,
					"localFileName=?" + " AND experienceUrl=?" + " AND userId=?" +
							" AND localDirName=?",
					new String[]{procedureAsset.getLocalFilePath(), procedureUrl, getUserId(),
							procedureDirName});
		} else {

			//Create the asset table entry
			db.insert("offlineProcedureAssets", null, values);
		}
		markDirty();
	}

	/**
	 * Deletes the asset records of a procedure; a single asset if assetFileName is given, all of them otherwise.
	 * @param db the SQLiteDatabase instance.
	 * @param assetFileName
	 * @param experienceUrl
	 * @param dirName
	 */
	private void deleteOfflineProcedureAsset(SQLiteDatabase db, String assetFileName, String experienceUrl, String dirName) {
		if (assetFileName != null) {
			final int rowsAffected = db.delete(
					"offlineProcedureAssets",
					"localFileName=?" + " AND experienceUrl=?" + " AND userId=?" + " AND localDirName=?",
					new String[]{
							assetFileName,
							experienceUrl,
							getUserId(),
							dirName
					});

			// The dirty flag is only set when a row was actually removed.
			if (rowsAffected > 0) {
				markDirty();
			}
		} else {
			final int rowsAffected = db.delete("offlineProcedureAssets",
					"experienceUrl=?" + " AND userId=?" + " AND localDirName=?",
					new String[]{experienceUrl, getUserId(), dirName});
			if (rowsAffected > 0) {
				markDirty();
			}
		}
	}

	/**
	 * Deletes the procedure record of the current user.
	 * @param db the SQLiteDatabase instance.
	 * @param experienceUrl
	 * @param dirName the name of the folder in the android application storage directory.
	 */
	private void deleteOfflineProcedure(SQLiteDatabase db, String experienceUrl, String dirName) {

		final int rowsAffected = db.delete("offlineProcedures",
				"url=?" + " AND userId=?" + " AND localDirName=?",
				new String[]{experienceUrl, getUserId(), dirName});

		if (rowsAffected > 0) {
			markDirty();
		}
	}

	private void updateProcedureStatusAndETag(SQLiteDatabase db, String userId, String experienceUrl,
	                                          ProcedureStatus status, String eTag, Long lastModified,
	                                          String procedureDirName) {
		// A null eTag or lastModified leaves the stored column unchanged.
		ContentValues values = new ContentValues();
		values.put("downloadStatus", status.name());
		if (eTag != null) {
			values.put("procedureETag", eTag);
		}
		if (lastModified != null) {
			values.put("procedureLastModified", lastModified);
		}
		// Directory size is measured only for a finished download whose directory is known.
		if (status == ProcedureStatus.DOWNLOADED && procedureDirName != null) {
			values.put("totalMemory", getProcedureMemorySize(procedureDirName));
		}
		String selection = "url=?" + " AND userId=?" + " AND ";
		if (procedureDirName == null) {
			selection += "downloadStatus!=?"; //Update all statuses except the ones we just downloaded
		} else {
			selection += "localDirName=?"; //Only update this one procedure status w/ new procedureDirName
		}
		db.update("offlineProcedures", values, selection,
				new String[]{experienceUrl, userId, procedureDirName == null ? ProcedureStatus.DOWNLOADED.name() : procedureDirName});
		// Marks dirty whether or not any row matched.
		markDirty();
	}

	private long getProcedureMemorySize(String procedureDirName) {
		File procedureDir = new File(OfflineProceduresHelper.getInstance(FrontlineApplication.getContext())
				.getOfflineProjectsDir(), procedureDirName);
		// Sums only the entries directly inside the directory; subdirectories are not descended
		// into. For example, files of 100 and 250 bytes give 350. A missing directory gives 0,
		// because listFiles returns null.
		long totalFileSize = 0l;
		File[] allAssetFiles = procedureDir.listFiles();
		if (allAssetFiles != null) {
			for (File assetFile : allAssetFiles) {
				totalFileSize += assetFile.length();
			}
		}
		return totalFileSize;
	}

	/**
	 * Insert or update a procedure and its assets into the offlineProcedures tables.
	 * @param procedureItem
	 * @param orgId
	 * @param assetMap
	 * @param isAnUpdate if true, then it is already on-file
	 * @return true for success, false otherwise
	 */
	public boolean syncProcedure(ProcedureExperienceItem procedureItem,
	                             final String orgId, Map<String, String> assetMap, boolean isAnUpdate) {
		// assetMap maps each remote asset url to its local file name. Any exception, including
		// failure to open the database, returns false. The transaction then rolls back, since
		// setTransactionSuccessful is never reached.
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			// The procedure and its assets are recorded in one transaction so their states stay consistent.
			long lastUpdated = System.currentTimeMillis();
			// The same timestamp fills lastUpdated and, on insert, creationDate.
			db.beginTransaction();
			try {
				// The procedure goes back to DOWNLOADING on both insert and update.
				recordOfflineProcedure(db, procedureItem, procedureItem.getExperienceUrl(),
						orgId, ProcedureStatus.DOWNLOADING.toString(), lastUpdated, isAnUpdate);

				//Record the procedure's asset entries
					if(!isAnUpdate) {
						for (Map.Entry<String, String> assetEntry : assetMap.entrySet()) {
							createOrUpdateOfflineAsset(db, new ProcedureAsset(assetEntry
									.getValue(), assetEntry.getKey(), AssetStatus.DOWNLOADING),
									procedureItem.getExperienceUrl(), orgId, false,
									procedureItem.getLocalDirectoryName());
						}
					} else {
						// Assets are compared by remote url. For old {a, b} and new {b, c}: b is
						// marked UPDATED, a is marked REMOVED, and c is inserted as DOWNLOADING.
						List<ProcedureAsset> currentAssets =
								getProcedureAssets(db, procedureItem.getExperienceUrl(),
										procedureItem.getLocalDirectoryName());
						Map<String, ProcedureAsset> oldAssetsMap = new HashMap<>();
						for (ProcedureAsset currentAsset : currentAssets) {
							oldAssetsMap.put(currentAsset.getRemoteUrl(), currentAsset);
						}
						Set<String> updatedAssets = new HashSet<>();
						Set<String> deletedAssets = new HashSet<>();
						Set<String> addedAssets = new HashSet<>();
						Set<String> oldAssets = oldAssetsMap.keySet();
						Collection<String> newAssets = assetMap.keySet();

						for (String oldAsset : oldAssets) {
							if (newAssets.contains(oldAsset)) { //Update modified assets
								updatedAssets.add(oldAsset);
							} else { //Delete removed assets
								deletedAssets.add(oldAsset);
							}
						}
						for (String newAsset : newAssets) {
							if (!oldAssets.contains(newAsset)) { //Add new assets
								addedAssets.add(newAsset);
							}
						}
						log.log(Log.VERBOSE, "OfflineProcedure: Assets to be updated");
						for (String remoteUrl : updatedAssets) {
							log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s",
									remoteUrl);
							ProcedureAsset procedureAsset = oldAssetsMap.get(remoteUrl);
							// Updated assets keep their stored local file path; the path given for
							// them in assetMap is not used.
							procedureAsset.setAssetStatus(AssetStatus.UPDATED);
							createOrUpdateOfflineAsset(db, procedureAsset, procedureItem.getExperienceUrl(),
									orgId, true, procedureItem.getLocalDirectoryName());
						}
						log.log(Log.VERBOSE, "OfflineProcedure: Assets to be deleted");
						for (String remoteUrl : deletedAssets) {
							log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s",
									remoteUrl);
							ProcedureAsset procedureAsset = oldAssetsMap.get(remoteUrl);
							// A removed asset keeps its row with status REMOVED instead of being
							// deleted here.
							procedureAsset.setAssetStatus(AssetStatus.REMOVED);
							createOrUpdateOfflineAsset(db, procedureAsset, procedureItem.getExperienceUrl(),
									orgId, true, procedureItem.getLocalDirectoryName());
						}
						log.log(Log.VERBOSE, "OfflineProcedure: Assets to be Added");
						for (String remoteUrl : addedAssets) {
							log.log(Log.VERBOSE, "OfflineProcedure: Asset remoteUrl: %s",
									remoteUrl);
							createOrUpdateOfflineAsset(db,
									new ProcedureAsset(assetMap.get(remoteUrl), remoteUrl,
											AssetStatus.DOWNLOADING), procedureItem.getExperienceUrl()
									, orgId, false, procedureItem.getLocalDirectoryName());
						}
					}
				// Reached only if every write above succeeded, so the procedure and its assets
				// commit together.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			log.log(Log.ERROR, e, "OfflineProcedure: Encountered error while updating experience: %s",
					procedureItem.getExperienceUrl());
			return false;
		}
		return true;
	}

	public List<ProcedureAsset> getProcedureAssets(String experienceUrl, String procedureDirName) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			return getProcedureAssets(db, experienceUrl, procedureDirName);
		}
	}

	public void deleteProcedureAsset(String localFileName, String experienceUrl, String procedureDirName) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			deleteOfflineProcedureAsset(db, localFileName, experienceUrl, procedureDirName);
		}
	}

	public void updateProcedureAsset(ProcedureAsset procedureAsset, String experienceUrl,
	                                 String orgId, boolean isUpdate, String procedureDirName) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			createOrUpdateOfflineAsset(db, procedureAsset, experienceUrl, orgId, isUpdate, procedureDirName);
		}
	}

	public void updateProcedureStatusAndETag(String userId, String experienceUrl, ProcedureStatus status,
	                                         String eTag, Long lastModified, String procedureDirName) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			updateProcedureStatusAndETag(db, userId, experienceUrl, status, eTag, lastModified, procedureDirName);
		}
	}

	public void deleteProcedure(String jsonUrl, String procedureDirName) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			// The url must be looked up first, because asset and procedure rows are keyed by
			// experience url, not by json url.
			String experienceUrl = getExperienceUrl(db, jsonUrl);
			// Assets are deleted before the procedure row they belong to.
			deleteOfflineProcedureAsset(db, null, experienceUrl, procedureDirName);
			deleteOfflineProcedure(db, experienceUrl, procedureDirName);
		}
	}

	public String getExperienceUrl(String jsonUrl) {
		try (DatabaseManager.SharedDB sharedDb = dbManager.getSharedDatabase()) {
			final SQLiteDatabase db = sharedDb.getDB();
			return getExperienceUrl(db, jsonUrl);
		}
	}

	/**
	 * These states are stored in a database. If they change, there needs to be a migration process
	 * to migrate from the original value to the new value or changes will be lost.
	 */
	public enum ProcedureStatus {
		DOWNLOADING,
		DOWNLOADED,
		ERROR,
		NETWORK_UNAVAILABLE,
		DELETED
	}

	/**
	 * These states are stored in a database. If they change, there needs to be a migration process
	 * to migrate from the original value to the new value or changes will be lost.
	 */
	public enum AssetStatus {
		DOWNLOADING,
		DOWNLOADED,
		ERROR,
		UPDATED,
		REMOVED
	}
}
