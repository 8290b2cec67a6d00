/*
 * Process-wide set of characteristic UUIDs marked as ignored; enableImmediate is true for any UUID
 * never added, and entries are never removed.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CharacteristicRegister {

    private static Set<UUID> ignoreList = new HashSet<>();

    public static void addIgnore(UUID uuid) {
        ignoreList.add(uuid);
    }

    public static boolean enableImmediate(UUID uuid) {
        return !ignoreList.contains(uuid);
    }

}
