// Stand-in for the Xiaomi vendor push channel (org.android.agoo.xiaomi.MiPushRegistar). This
// machine has no Xiaomi push service, so there is nothing to register with.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    /**
     * Ignores the id and key, which the real class registers with Xiaomi.
     */
    public static void register(Context context, String xiaomiId, String xiaomiKey) {
    }
}
