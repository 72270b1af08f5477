/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: a player or the console. Messages arrive through Audience.sendMessage. */
public interface CommandSource extends Audience, PermissionSubject {
}
