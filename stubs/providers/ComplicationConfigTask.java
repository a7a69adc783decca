package providers;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.complications.ComplicationProviderInfo;

import config.ComplicationListener;

/**
 * Stand-in for the provider lookup of the Wear OS support library's provider-info retriever,
 * which no registry serves. Run off the main thread: waits for the fetcher's binding, asks the
 * host's service for the providers of the given ids and hands each result to the listener on the
 * main thread. Without a service it hands on nothing.
 */
public final class ComplicationConfigTask implements Runnable
{
    private final ComplicationDataFetcher fetcher;
    private final ComponentName watchFace;
    private final int[] complicationIds;
    private final ComplicationListener listener;

    public ComplicationConfigTask(final ComplicationDataFetcher fetcher, final ComponentName watchFace, final int[] complicationIds, final ComplicationListener listener) {
        this.fetcher = fetcher;
        this.watchFace = watchFace;
        this.complicationIds = complicationIds;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            this.fetcher.latch.await();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        final ComplicationProviderInfo[] infos;
        synchronized (this.fetcher.lock) {
            if (this.fetcher.service == null) {
                return;
            }
            infos = this.fetcher.service.getProviderInfos(this.watchFace, this.complicationIds);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < this.complicationIds.length; ++i) {
            final int complicationId = this.complicationIds[i];
            final ComplicationProviderInfo info = infos[i];
            mainHandler.post(() -> this.listener.onProviderInfoReceived(complicationId, info));
        }
    }
}
