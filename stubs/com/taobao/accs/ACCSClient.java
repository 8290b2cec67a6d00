// Stand-in for Taobao ACCS's client (com.taobao.accs.ACCSClient), the push channel's connection:
// keeps the configuration; there is no ACCS server here to connect to.
package com.taobao.accs;

import android.content.Context;

public class ACCSClient {
    private static AccsClientConfig config;

    public static void init(Context context, AccsClientConfig config) {
        ACCSClient.config = config;
    }
}
