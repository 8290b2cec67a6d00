/*
 * Marker interface implemented by UmengPushAgent; it declares no methods.
 */
package com.solvivio.push;

interface AppPushAgent {
}
