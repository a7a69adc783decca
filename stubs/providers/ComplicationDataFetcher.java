package providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Stand-in for the Wear OS support library's provider-info retriever, which no registry serves.
 * Its connection takes the host's provider-info service once bound; the latch opens when the
 * binding answers, or when the owner gives up on it.
 */
public final class ComplicationDataFetcher
{
    public final Context context;
    public final Executor executor;
    public final Object lock = new Object();
    public final CountDownLatch latch = new CountDownLatch(1);
    public ProviderInfoService service;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            synchronized (ComplicationDataFetcher.this.lock) {
                ComplicationDataFetcher.this.service = binder == null ? null : (ProviderInfoService) binder.queryLocalInterface(ProviderInfoService.DESCRIPTOR);
            }
            ComplicationDataFetcher.this.latch.countDown();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            synchronized (ComplicationDataFetcher.this.lock) {
                ComplicationDataFetcher.this.service = null;
            }
        }
    };

    public ComplicationDataFetcher(final Context context, final Executor executor) {
        this.context = context;
        this.executor = executor;
    }
}
