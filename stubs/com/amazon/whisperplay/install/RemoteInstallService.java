/*
 * Stand-in for Amazon's WhisperPlay (Fling SDK) remote install service, which no package registry
 * serves. It declares only the members FireTVController calls; the stand-in discovery never hands
 * one out.
 */
package com.amazon.whisperplay.install;

import java.util.concurrent.Future;

public interface RemoteInstallService {

    interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    interface AsyncFuture<T> extends Future<T> {
        void getAsync(FutureListener<T> listener);
    }

    String getName();

    AsyncFuture<Void> installByASIN(String asin);
}
