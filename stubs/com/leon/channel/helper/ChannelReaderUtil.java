// Stand-in for the channel reader (com.leon.channel.helper.ChannelReaderUtil), which reads the
// distribution channel a channel build writes into the APK. No build here writes one.
package com.leon.channel.helper;

import android.content.Context;

public class ChannelReaderUtil {
    /** The app's channel, or null when the app carries none. */
    public static String getChannel(Context context) {
        // Always null, even in a channel build, from which the real reader returns the channel.
        return null;
    }
}
