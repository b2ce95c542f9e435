/* Stand-in for the xUtils library's callback types: only the members that this module uses. */
package org.xutils.common;

public interface Callback {

    class CancelledException extends RuntimeException {
    }

    interface ProgressCallback<ResultType> {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();

        void onWaiting();

        void onStarted();

        void onLoading(long total, long current, boolean isDownloading);
    }
}
