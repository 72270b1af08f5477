/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.permission;

/** Something that holds permissions. */
public interface PermissionSubject {
    boolean hasPermission(String permission);
}
