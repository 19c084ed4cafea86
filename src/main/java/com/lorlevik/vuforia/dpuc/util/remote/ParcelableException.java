/*
 * Carries a runtime exception across an Android Parcel. writeToParcel flattens the message, cause,
 * stack trace and suppressed exceptions in a fixed order, and CREATOR reads them back in that same
 * order to rebuild an exception.
 */
package com.lorlevik.vuforia.dpuc.util.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableException extends RuntimeException implements Parcelable {
    @SuppressWarnings("unused")
    public ParcelableException() {
    }

    public ParcelableException(String message) {
        super(message);
    }

    public ParcelableException(Throwable throwable) {
        super(throwable);
    }

    public ParcelableException(String message, Throwable throwable) {
        super(message, throwable);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
        // Each value is read back positionally, so adding or reordering a write here needs the
        // same change in createFromParcel.
        dest.writeSerializable(getCause());
        dest.writeSerializable(getStackTrace());
        dest.writeSerializable(getSuppressed());
    }

    public static final Creator<ParcelableException> CREATOR = new Creator<ParcelableException>() {
        public ParcelableException createFromParcel(Parcel in) {
            String message = in.readString();
            Throwable cause = (Throwable) in.readSerializable();
            ParcelableException result = new ParcelableException(message, cause);
            StackTraceElement[] stackTraceElements = (StackTraceElement[]) in.readSerializable();
            // setStackTrace rejects a null array, so a missing trace is left as the constructor's
            // default.
            if (stackTraceElements != null) {
                result.setStackTrace(stackTraceElements);
            }
            Throwable[] suppressedThrowables = (Throwable[]) in.readSerializable();
            if (suppressedThrowables != null) {
                for (Throwable suppressed : suppressedThrowables) {
                    result.addSuppressed(suppressed);
                }
            }
            // The returned exception wraps the rebuilt one as its cause, so the restored message,
            // stack trace and suppressed list are reached through getCause().
            return new ParcelableException(result);
        }

        public ParcelableException[] newArray(int size) {
            return (new ParcelableException[size]);
        }
    };
}
