/*
 * Java handle for a native cancellation object that the constructor creates through init.
 * cancelAndClose cancels it and then closes it, and finalize also closes it.
 */
package com.lorlevik.vuforia.customerEvents;

final class Canceller implements AutoCloseable
{
    static
    {
        LibraryLoader.loadNativeLibrary();
    }

    private long nativePtr;

    public Canceller()
    {
        init();
    }

    @Override
    protected void finalize()
    {
        close();
    }

    public void cancelAndClose()
    {
        cancel();
        close();
    }

    private native void init();

    public synchronized native void cancel();

    @Override
    public synchronized native void close();

    public synchronized native boolean isClosed();
}
