// Stand-in for the Huawei vendor push channel (org.android.agoo.huawei.HuaWeiRegister). This
// machine has no Huawei push service, so there is nothing to register with.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    /**
     * Ignores the application; the real class registers it with Huawei push.
     */
    public static void register(Application application) {
    }
}
