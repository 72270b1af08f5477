package prideria.foxgate.stubs.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

/**
 * Stand-in for a LuckPerms implementation (not the real plugin) behind the served LuckPerms API:
 * users known by name (offline-mode UUIDs) with the permissions granted to them, answering only
 * what FoxGate's CheckPermissions calls (lookupUniqueId, loadUser, getCachedData,
 * getPermissionData, checkPermission). It registers itself with LuckPermsProvider as the real
 * plugin does, through the provider's internal register method.
 */
public final class LuckPermsStub {
    /** Permissions per user UUID; a user is known once granted something. */
    private static final Map<UUID, Set<String>> PERMISSIONS = new ConcurrentHashMap<>();
    private static LuckPerms instance;

    private LuckPermsStub() {}

    /** Grants a permission to the player with that name (any case), registering LuckPerms first. */
    public static void grant(String name, String permission) throws Exception {
        register();
        PERMISSIONS.computeIfAbsent(uuid(name), u -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    /** A new server: nobody has been granted anything yet. */
    public static void clear() {
        PERMISSIONS.clear();
    }

    /** Makes LuckPermsProvider.get() answer with this stand-in. */
    public static synchronized void register() throws Exception {
        if (instance != null) {
            return;
        }
        UserManager users = proxy(UserManager.class, (method, args) -> switch (method.getName()) {
            case "lookupUniqueId" -> CompletableFuture.completedFuture(
                    PERMISSIONS.containsKey(uuid((String) args[0])) ? uuid((String) args[0]) : null);
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0]));
            default -> null;
        });
        instance = proxy(LuckPerms.class, (method, args) -> method.getName().equals("getUserManager") ? users : null);
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, instance);
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }

    private static User user(UUID uuid) {
        // A permission never granted checks as FALSE here, while LuckPerms answers UNDEFINED for a
        // permission set nowhere.
        CachedPermissionData permissions = proxy(CachedPermissionData.class, (method, args) ->
                method.getName().equals("checkPermission")
                        ? Tristate.of(PERMISSIONS.getOrDefault(uuid, Set.of()).contains((String) args[0]))
                        : null);
        CachedDataManager data = proxy(CachedDataManager.class,
                (method, args) -> method.getName().equals("getPermissionData") ? permissions : null);
        return proxy(User.class, (method, args) -> method.getName().equals("getCachedData") ? data : null);
    }

    private interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName() + " stand-in";
            }
            Object result = answer.answer(method, args);
            if (result == null && method.getReturnType() != void.class) {
                // Any other call throws here, while LuckPerms implements the whole API.
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }
            return result;
        }));
    }
}
