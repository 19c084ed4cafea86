/*
 * Holds one recent procedure's progress and display data in final fields set only by the
 * constructors. The short constructor sets both stepCount and recentId to STEP_INDEX_RESET and
 * leaves the thumbnail null.
 */
package com.lorlevik.frontline.ui.myprocedures.module.recents;

public class RecentsItem {
  public static final int STEP_INDEX_RESET = -1;
  public static final int STEP_UNDEFINED = -2;
  final int stepCount;
  final int recentId;
  public final int recentStepIndex;
  public final String executionSessionId;
  final String thumbnailUrlString;
  public final String publishDateString;

  public RecentsItem(int stepCount, int recentId, int recentStepIndex, String executionSessionId, String thumbnailUrlString, String publishDateString) {
    this.stepCount = stepCount;
    this.recentId = recentId;
    this.recentStepIndex = recentStepIndex;
    // An empty session id is stored as null, so the adapter's null check treats it as having no
    // session.
    this.executionSessionId = executionSessionId == null || executionSessionId.isEmpty() ? null : executionSessionId;
    this.thumbnailUrlString = thumbnailUrlString;
    this.publishDateString = publishDateString;
  }

  public RecentsItem(int recentStepIndex, String executionSessionId, String publishDateString) {
    this(STEP_INDEX_RESET, STEP_INDEX_RESET, recentStepIndex, executionSessionId, null, publishDateString);
  }
}
