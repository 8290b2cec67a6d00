/*
 * Subclasses MeizuPushReceiver unchanged, giving it a class in this package.
 */
package com.solvivio.push;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuReceiver extends MeizuPushReceiver {
}
