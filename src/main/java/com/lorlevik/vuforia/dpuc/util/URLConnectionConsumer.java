package com.lorlevik.vuforia.dpuc.util;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Operation that can accept the given {@link URLConnection}. This type is similar to {@link Consumer}
 * except that the operation may throw checked exception(s) like {@link IOException} from the operation.
 * <p>
 * This {@link FunctionalInterface} is intended to accept a {@link java.net.URL#openConnection()} type.
 * The provided connection may already have been
 * {@link URLConnection#connect() connected}, so the caller must not assume that this operation
 * will connect the given connection.
 */
@java9.lang.FunctionalInterface
public interface URLConnectionConsumer {
    /**
     * Accepts the provided {@link URLConnection} and consume it based on implementation specific
     * semantics.
     *
     * @param urlConnection The {@link URLConnection} to consume. It may already have been connected by
     * the caller.
     */
    void accept(URLConnection urlConnection, CancellationToken cancellationToken) throws IOException;
}
