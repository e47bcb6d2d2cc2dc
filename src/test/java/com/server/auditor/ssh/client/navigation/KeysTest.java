/*
 * Drives the keychain screens under Robolectric against a loopback SSH server rooted in a
 * temporary folder. It checks that keys pasted, generated or opened from a file land in the key
 * database with the expected public and private forms. Each test starts from a fresh app state
 * past the welcome screen and ends by disconnecting every session and closing the server. Screens
 * are reached by building each activity from the intent the previous screen started, so the test
 * follows the app's own intent chain. Two tests then log into the server with the stored key, one
 * through a plain SSH client and one through the app's terminal.
 */
package com.server.auditor.ssh.client.navigation;

import static com.server.auditor.ssh.client.navigation.SnippetsTest.addHost;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.await;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.idle;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.openSection;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.tapFabMenuItem;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyExpActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.Identity;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** The keychain from the launcher's drawer: a pasted key, and its export to a host on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeysTest {

    /**
     * Root folder of the server made in setUp; the export test expects the app to write
     * .ssh/authorized_keys below it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created fresh in setUp for each test and closed in tearDown.
     */
    private LoopbackSshServer server;

    @Before
    public void setUp() throws Exception {
        // Resets process-wide singletons and marks the welcome screen as seen, so opening a drawer
        // section is not diverted to onboarding.
        LauncherTest.freshStartPastWelcome();
        server = HostListTerminalTest.knownServer(folder);
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are dropped before the server closes; SessionManager is a singleton that is
        // only reset by the next setUp.
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    @Test
    public void pastedKeyGetsItsPublicKeyAndExportsToAHostThatThenLetsItIn() throws Exception {
        // The host alias "alpha" is what the export screen's host picker is tapped on below.
        addHost("alpha", server.getPort());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        // The private key in OpenSSH text form is what gets pasted into the editor; publicKey is
        // the one-line authorized-keys form the app is expected to derive and store from it.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "", null, pem);
        String publicKey = PublicKeyEntry.toString(pair.getPublic());

        SshNavigationDrawerActivity activity = openSection(R.id.keychains_nav_item);
        tapFabMenuItem(activity, "Paste key");
        // The paste menu item starts the key editor, and building it from that intent keeps
        // whatever the keychain put into it.
        Intent paste = shadowOf(activity).getNextStartedActivity();
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class, paste).setup().get();
        ((EditText) editor.findViewById(R.id.editForTitleOfPublicKey)).setText("pasted");
        ((EditText) editor.findViewById(R.id.editForPrivateKey)).setText(pem.toString("UTF-8"));
        // Saving posts work to the main looper, so idle must run before the database is read.
        shadowOf(editor).clickMenuItem(R.id.save_key);
        idle();
        List<SshKeyDBModel> keys = AppComponent.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, keys.size());
        // trim tolerates whitespace around the stored public key line; the key type must also be
        // recognised as RSA.
        assertEquals(publicKey, keys.get(0).getPublicKey().trim());
        assertEquals("ssh-rsa", keys.get(0).getKeyType());

        // Export starts from the stored row and its database id, narrowed to int; the export
        // screen is then built from the intent the drawer activity started.
        KeyExporter.exportToHost(activity, keys.get(0), (int) keys.get(0).getIdInDatabase());
        SshKeyExpActivity export = Robolectric.buildActivity(SshKeyExpActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Opening the host picker and tapping "alpha" selects the host added at the start of the
        // test.
        export.findViewById(R.id.host_picker_root).performClick();
        idle();
        tapRow(export, "alpha");
        // Relative to the login directory, so the test writes below its own folder.
        ((EditText) export.findViewById(R.id.editText_ssh_exp_s1)).setText(".ssh");
        // The export connects to the server and writes the key file; await polls until the file
        // exists and the export screen is finishing.
        shadowOf(export).clickMenuItem(R.id.export);
        File authorized = new File(folder.getRoot(), ".ssh/authorized_keys");
        await(() -> authorized.isFile() && export.isFinishing());
        // The trimmed content must equal exactly one public key line, which is the key pasted
        // above.
        String line = new String(Files.readAllBytes(authorized.toPath()), StandardCharsets.UTF_8).trim();
        assertEquals(publicKey, line);

        // The server takes what authorized_keys lists; the key then logs in.
        server.authorize(AuthorizedKeyEntry.parseAuthorizedKeyEntry(line).resolvePublicKey(null, null, null));
        // The client is stopped in finally, after try-with-resources has closed the session, even
        // if connecting or authentication fails.
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try (ClientSession session = client.connect("user", "127.0.0.1", server.getPort())
                .verify(10, TimeUnit.SECONDS).getSession()) {
            // Only this pair is offered, so a successful auth shows that the exported line really
            // admits the pasted key.
            session.addPublicKeyIdentity(pair);
            assertTrue(session.auth().verify(10, TimeUnit.SECONDS).isSuccess());
        } finally {
            client.stop();
        }
    }

    /** Generates a key in the Generate key screen of the keychain's add menu; a null type keeps RSA. */
    private static void generate(SshNavigationDrawerActivity keychain, String title, String type, String passphrase) throws Exception {
        // The Generate key item starts the generator screen, which is built from the next intent
        // the keychain started.
        tapFabMenuItem(keychain, "Generate key");
        SshKeyGenActivity generator = Robolectric.buildActivity(SshKeyGenActivity.class,
                shadowOf(keychain).getNextStartedActivity()).setup().get();
        // With a null type the picker is never opened and the screen's default type is kept.
        if (type != null) {
            generator.findViewById(R.id.ssh_key_type_layout).performClick();
            idle();
            // The type menu is a popup window; its row is found as the index of the type's text
            // among the list's texts, so this relies on each row showing one text.
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView rows = ScreenText.first(menu.getContentView(), ListView.class, list -> true);
            int row = ScreenText.of(rows).indexOf(type);
            // Passing the child view, its position and its id mimics a tap on that row of the
            // list.
            rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
            idle();
        }
        ((EditText) generator.findViewById(R.id.title_gen_key)).setText(title);
        ((EditText) generator.findViewById(R.id.generate_passphrase)).setText(passphrase);
        shadowOf(generator).clickMenuItem(R.id.generate);
        // Generation finishes asynchronously, so the helper waits until the generator screen
        // closes before the next one is opened.
        await(generator::isFinishing);
    }

    @Test
    public void ed25519KeysGenerateAfterAnRsaKeyWithAndWithoutAPassphrase() throws Exception {
        SshNavigationDrawerActivity keychain = openSection(R.id.keychains_nav_item);
        // The assertions below index the stored keys in the order generated here: rsa, plain,
        // locked.
        generate(keychain, "rsa", null, null);
        generate(keychain, "plain", "ED25519", null);
        generate(keychain, "locked", "ED25519", "pass phrase");
        List<SshKeyDBModel> keys = AppComponent.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(3, keys.size());
        assertTrue(keys.get(0).getPublicKey().startsWith("ssh-rsa "));
        assertTrue(keys.get(1).getPublicKey().startsWith("ssh-ed25519 "));
        assertTrue(keys.get(2).getPublicKey().startsWith("ssh-ed25519 "));
        // The cipher's name follows the magic at the start of an OpenSSH private key.
        Function<SshKeyDBModel, String> body = key -> new String(Base64.getMimeDecoder().decode(
                key.getPrivateKey().replaceAll("-----[^-]+-----", "")), StandardCharsets.ISO_8859_1);
        assertTrue(body.apply(keys.get(1)).startsWith("openssh-key-v1"));
        assertFalse(body.apply(keys.get(1)).contains("aes256-ctr"));
        assertTrue(body.apply(keys.get(2)).contains("aes256-ctr"));
    }

    @Test
    public void protectedEd25519KeyFromTheKeychainShowsItsPassphraseFieldAndLogsIn() throws Exception {
        // The passphrase field of the editor is expected to show because the stored key was
        // generated with a passphrase.
        SshNavigationDrawerActivity keychain = openSection(R.id.keychains_nav_item);
        generate(keychain, "locked", "ED25519", "pass phrase");
        tapRow(keychain, "locked");
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                nextScreen(keychain, "edit")).setup().get();
        assertTrue(editor.findViewById(R.id.passphrase_layout).isShown());

        SshKeyDBModel key = AppComponent.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().get(0);
        // The server is told to accept the stored public key, and the host's identity carries that
        // key, so login must go through the passphrase prompt.
        server.authorize(AuthorizedKeyEntry.parseAuthorizedKeyEntry(key.getPublicKey()).resolvePublicKey(null, null, null));
        addHost("ed25519", server.getPort(), new Identity("user", "", key, false));
        tapRow(openSection(R.id.hosts_nav_item), "ed25519");
        // The prompt is answered with the generation passphrase; the terminal check then sends
        // "echo ed-$((40+2))" and expects "ed-42". Since the typed line never contains that text,
        // matching it shows a shell actually ran the command.
        HostListTerminalTest.answer(KeyboardInteractiveRequestActivity.ACTION_PROMPT_PASSPHRASE, "pass phrase", "OK");
        HostEditorTest.answers(HostEditorTest.openedTerminal(), "echo ed-$((40+2))", "ed-42");
    }

    /** The next screen the keychain starts, after those the launcher started. */
    private static Intent nextScreen(android.app.Activity activity, String action) {
        // Started intents are drained in order and those with another action are consumed and
        // lost; the result is null if none match.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !action.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void keyFileOpenedWhileTheAppRunsReachesTheImportEditor() throws Exception {
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        // An EC key pair is written as OpenSSH text to id.pem, the file the app is asked to open.
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(KeyPairGenerator.getInstance("EC").generateKeyPair(), "", null, pem);
        File file = folder.newFile("id.pem");
        Files.write(file.toPath(), pem.toByteArray());
        // The launcher runs first, then newIntent delivers a view request for the file to the
        // running activity, as when a file is opened while the app is in use.
        ActivityController<SshNavigationDrawerActivity> app = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        idle();
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                nextScreen(app.get(), "import")).setup().get();
        // The editor's private-key field must hold the file's text unchanged.
        assertEquals(pem.toString("UTF-8"), ((EditText) editor.findViewById(R.id.editForPrivateKey)).getText().toString());
    }

    @Test
    public void searchResultOpensTheKeyThatWasTapped() throws Exception {
        // Only the second stored title contains "pasted", so after filtering the tapped row must
        // resolve to that key. Resolving the position against the unfiltered list would open
        // "bad-pem" instead.
        AppComponent.getInstance().getSshKeyDBAdapter().add(new SshKeyDBModel("bad-pem", "", "-----BEGIN", ""));
        AppComponent.getInstance().getSshKeyDBAdapter().add(new SshKeyDBModel("pasted-rsa", "", "-----BEGIN", ""));
        SshNavigationDrawerActivity keychain = openSection(R.id.keychains_nav_item);
        MenuItem search = shadowOf(keychain).getOptionsMenu().findItem(R.id.search);
        // The search view is expanded before setting the query; false sets the text without
        // submitting it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("pasted", false);
        idle();
        tapRow(keychain, "pasted-rsa");
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                nextScreen(keychain, "edit")).setup().get();
        assertEquals("pasted-rsa", ((EditText) editor.findViewById(R.id.editForTitleOfPublicKey)).getText().toString());
    }
}
