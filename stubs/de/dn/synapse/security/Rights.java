package de.dn.synapse.security;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;

/**
 * Stand-in for the host's rights: a user may read and write their home and all below it;
 * anything else only where the registry key rights/<user>/<action> lists that folder or one
 * above it (comma-separated).
 */
public final class Rights {

    /** An action ("read", "write") on a virtual path. */
    public record Permission(String path, String action) {}

    private final Registry registry;

    private Rights(Registry registry) {
        this.registry = registry;
    }

    public static Rights of(Registry registry) {
        return new Rights(registry);
    }

    public static Permission file(String path, String action) {
        return new Permission(Vfs.resolve("/", path), action);
    }

    public boolean allowed(String user, Permission permission) {
        if (within(permission.path(), Vfs.resolve("/home", user))) {
            return true;
        }
        for (String folder : registry.getString("rights/" + user + "/" + permission.action(), "").split(",")) {
            if (!folder.isBlank() && within(permission.path(), Vfs.resolve("/", folder.trim()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(String path, String folder) {
        return folder.equals("/") || path.equals(folder) || path.startsWith(folder + "/");
    }
}
