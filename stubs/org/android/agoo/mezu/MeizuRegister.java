// Stand-in for the Meizu vendor push channel (org.android.agoo.mezu.MeizuRegister). This machine
// has no Meizu push service, so there is nothing to register with.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {
    /**
     * Ignores the id and key, which the real class registers with Meizu.
     */
    public static void register(Context context, String meizuAppId, String meizuAppKey) {
    }
}
