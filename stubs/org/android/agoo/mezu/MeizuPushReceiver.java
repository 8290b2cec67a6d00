// Stand-in for the Meizu vendor push channel's receiver (org.android.agoo.mezu.MeizuPushReceiver).
// No Meizu push service sends to it here.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
