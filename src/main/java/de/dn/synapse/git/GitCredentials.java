package de.dn.synapse.git;

import de.dn.synapse.kernel.Registry;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Die Zugangsdaten für Git-Server – eigener Ort in der Registry.
 *
 *  <pre>{@code
 *  users/fred/git/name                    Fred Example
 *  users/fred/git/email                   fred@example.org
 *  users/fred/git/hosts/gitlab.com/user   oauth2
 *  users/fred/git/hosts/gitlab.com/token  glpat-…
 *  }</pre>
 *
 *  Gesucht wird nach der Adresse des Servers, nicht nach dem Pfad im
 *  Repository: ein Token für {@code gitlab.com} gilt für alles dort. */
final class GitCredentials {

  record Login(String user, String token) {}

  private final Registry registry;

  GitCredentials(Registry registry) {
    this.registry = registry;
  }

  private static String base(String user) {
    // Characters outside the allowed set become "_", so a user name cannot add registry path
    // levels. Distinct names such as "a b" and "a/b" then share one entry.
    return "users/" + user.replaceAll("[^A-Za-z0-9._:-]", "_") + "/git";
  }

  /** Der Schlüssel für eine Server-Adresse – kleingeschrieben, alles außer
   *  Buchstaben, Ziffern, Punkt und Bindestrich wird zu {@code _}. */
  static String hostKey(String host) {
    // A null host yields an empty key. Lowercasing makes "Host.ORG" and "host.org" share one
    // entry.
    return host == null ? "" : host.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "_");
  }

  String name(String user) {
    return registry.getString(base(user) + "/name", user);
  }

  String email(String user, String node) {
    String set = registry.getString(base(user) + "/email", "");
    // Without a stored address, the fallback is user@node.
    return set.isBlank() ? user + "@" + node : set;
  }

  void identity(String user, String name, String email) {
    // A null argument leaves that field unchanged, so name and address can be set independently.
    if (name != null) {
      registry.put(base(user) + "/name", name.trim());
    }
    if (email != null) {
      registry.put(base(user) + "/email", email.trim());
    }
  }

  Optional<Login> login(String user, String host) {
    String key = base(user) + "/hosts/" + hostKey(host);
    String login = registry.getString(key + "/user", "");
    String token = registry.getString(key + "/token", "");
    // An entry counts as present when either the user or the token is non-blank.
    return login.isBlank() && token.isBlank() ? Optional.empty()
      : Optional.of(new Login(login, token));
  }

  void login(String user, String host, String login, String token) {
    String key = base(user) + "/hosts/" + hostKey(host);
    registry.put(key + "/user", login);
    registry.put(key + "/token", token);
  }

  boolean forget(String user, String host) {
    // This removes the whole host subtree and returns true only if something was deleted.
    return registry.delete(base(user) + "/hosts/" + hostKey(host)) > 0;
  }

  /** Server → Benutzer, für die Übersicht. */
  Map<String, String> hosts(String user) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String host : registry.folders(base(user) + "/hosts")) {
      // The keys are the stored host keys, already lowercased and sanitized.
      result.put(host, registry.getString(base(user) + "/hosts/" + host + "/user", ""));
    }
    return result;
  }
}
