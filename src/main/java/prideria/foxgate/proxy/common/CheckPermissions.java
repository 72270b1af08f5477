package prideria.foxgate.proxy.common;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

/**
 * Permission checks by player name before the player is online, through LuckPerms (the optional
 * dependency). Without LuckPerms nobody has a permission here.
 */
public class CheckPermissions {

    public boolean hasPermission(String playerName, String perm) {
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            // join blocks the calling thread until LuckPerms answers.
            UUID uuid = luckPerms.getUserManager().lookupUniqueId(playerName).join();
            // An unknown name has no permission.
            if (uuid == null) {
                return false;
            }
            User user = luckPerms.getUserManager().loadUser(uuid).join();
            // Undefined permissions count as false.
            return user != null && user.getCachedData().getPermissionData().checkPermission(perm).asBoolean();
        } catch (Throwable e) {
            // LuckPerms is absent or could not answer.
            return false;
        }
    }
}
