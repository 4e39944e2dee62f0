package de.dn.synapse.git;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UploadPack;
import org.junit.jupiter.api.Test;

/** Clone over HTTP with a stored login and over SSH with the account's key, on servers at 127.0.0.1. */
class GitTransportTest extends HostTest {

    @Test
    void httpSendsTheStoredLoginAndAsksForOneWithout() throws Exception {
        List<String> logins = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String login = exchange.getRequestHeaders().getFirst("Authorization");
            if (login == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
            } else {
                logins.add(login);
            }
            exchange.sendResponseHeaders(login == null ? 401 : 404, -1);
            exchange.close();
        });
        http.start();
        try {
            String address = "http://127.0.0.1:" + http.getAddress().getPort() + "/team/notes.git";
            List<String> out = type("git clone " + address);
            assertTrue(out.get(out.size() - 1).startsWith(
                    "Der Server will eine Anmeldung: git credential set <host> <benutzer> <token> ("), out.toString());
            type("git credential set 127.0.0.1 oauth2 geheim", "git clone " + address + " mit");
            String sent = "Basic " + Base64.getEncoder().encodeToString("oauth2:geheim".getBytes(StandardCharsets.UTF_8));
            assertTrue(logins.contains(sent), logins.toString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void sshCloneUsesTheKeyAndKnownHostsInTheAccountsHome() throws Exception {
        String bare = server("server.git");
        project();
        type("git remote add origin " + bare, "git push", "cd /home/anna");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair account = rsa.generateKeyPair();
        KeyPair hostKey = rsa.generateKeyPair();
        Path ssh = Files.createDirectories(home(".ssh"));
        Files.writeString(ssh.resolve("id_rsa"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(account.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, account.getPublic()));
        // Serves "git-upload-pack '<folder>'" from the bare repository in that folder.
        sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                File folder = new File(command.substring(command.indexOf('\'') + 1, command.lastIndexOf('\'')));
                try (Repository repository = new FileRepositoryBuilder().setGitDir(folder).setMustExist(true).build()) {
                    new UploadPack(repository).upload(getInputStream(), getOutputStream(), getErrorStream());
                    onExit(0);
                } catch (IOException e) {
                    onExit(1, e.getMessage());
                }
            }
        });
        sshd.start();
        try {
            String address = "ssh://anna@127.0.0.1:" + sshd.getPort() + bare;
            assertTrue(type("git clone " + address + " unbekannt").stream()
                    .anyMatch(line -> line.contains("Server key did not validate")));
            Files.writeString(ssh.resolve("known_hosts"),
                    "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
            assertTrue(type("git clone " + address + " kopie").contains("Fertig: /home/anna/kopie"));
            assertTrue(Files.isDirectory(home("kopie/.git")));
        } finally {
            sshd.stop(true);
        }
    }
}
