// Stand-in for play-services-ads (not served by any registry here): every load answers no fill; see README, "Stand-ins".
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Answers the listener with no fill on the main thread, as every load of this stand-in does.
     */
    static void answerNoFill(AdListener listener, Runnable before) {
        new Handler(Looper.getMainLooper()).post(() -> {
            before.run();
            if (listener != null) {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
