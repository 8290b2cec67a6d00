/*
 * Activity opened for a clicked push notification. It shows a layout and, for each message passed
 * to onMessage, starts MainActivity with the message body under the openPushNotification extra.
 */
package com.solvivio.push;

import android.content.Intent;
import android.os.Bundle;

import com.solvivio.MainActivity;
import com.solvivio.R;
import com.umeng.message.UmengNotifyClickActivity;

public class PushActivity extends UmengNotifyClickActivity {
    private static String TAG = PushActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_recv_screen);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("openPushNotification", body);
        startActivity(main);
    }
}
