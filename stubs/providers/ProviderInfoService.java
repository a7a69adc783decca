package providers;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.util.SparseArray;

/**
 * Stand-in for the Wear OS host's provider-info service, which only a watch has: it tells which
 * provider is chosen for each complication id of a watch face.
 */
public interface ProviderInfoService extends IInterface
{
    String DESCRIPTOR = "providers.ProviderInfoService";

    // One entry per id, in the same order; null where the id has no provider.
    ComplicationProviderInfo[] getProviderInfos(ComponentName watchFace, int[] complicationIds);

    /**
     * The host's side, bound in-process: answers from the providers it is given for one watch
     * face, keyed by complication id.
     */
    final class Host extends Binder implements ProviderInfoService
    {
        private final ComponentName watchFace;
        private final SparseArray<ComplicationProviderInfo> providers;

        public Host(final ComponentName watchFace, final SparseArray<ComplicationProviderInfo> providers) {
            this.watchFace = watchFace;
            this.providers = providers;
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public ComplicationProviderInfo[] getProviderInfos(final ComponentName watchFace, final int[] complicationIds) {
            final ComplicationProviderInfo[] infos = new ComplicationProviderInfo[complicationIds.length];
            if (this.watchFace.equals(watchFace)) {
                for (int i = 0; i < complicationIds.length; ++i) {
                    infos[i] = this.providers.get(complicationIds[i]);
                }
            }
            return infos;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
