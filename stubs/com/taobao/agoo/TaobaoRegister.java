// Stand-in for Taobao Agoo's registration (com.taobao.agoo.TaobaoRegister): keeps the ACCS
// configuration tag push registration uses.
package com.taobao.agoo;

import android.content.Context;

public class TaobaoRegister {
    private static String accsConfigTag;

    public static void setAccsConfigTag(Context context, String tag) {
        accsConfigTag = tag;
    }
}
