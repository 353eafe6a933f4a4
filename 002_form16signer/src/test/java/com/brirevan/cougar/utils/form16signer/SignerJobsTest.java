package com.brirevan.cougar.utils.form16signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.brirevan.cougar.utils.form16signer.app.AppFrame;
import com.brirevan.cougar.utils.form16signer.app.ProxyDialog;
import com.brirevan.cougar.utils.form16signer.misc.EncryptionUtils;
import com.brirevan.cougar.utils.form16signer.model.HttpProxy;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.KeyStoreService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import stubs.PayrollServerStub;
import stubs.StubHttp;
import stubs.keystore.WindowsMyProvider;

/**
 * The signer's window built as Main builds it, against the payroll server stand-in and a PKCS12
 * key behind the Windows-MY key store stand-in, and used through its buttons and fields.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignerJobsTest {

    @TempDir
    static File dir;

    static HttpServer server;
    static AppFrame frame;
    static HttpService httpService;
    static Map<String, Object> config = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        File p12 = new File(dir, "key.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "signer",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test Signer", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("windows.my.keystore", p12.getPath());
        Security.addProvider(new WindowsMyProvider());
        server = new PayrollServerStub(StubHttp.JSON.readTree(new File("../stubs/servers/payroll-data.json")), new File(dir, "uploads")).start(18091);
        config.put("version", "1.0.0");
        JsonService json = new JsonService();
        httpService = new HttpService(json, new HttpProxy(config, true));
        KeyStoreService keys = new KeyStoreService();
        onEdt(() -> {
            frame = new AppFrame(httpService, keys, new PDFService(keys), json, config);
            frame.pack();
            frame.setVisible(true);
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
            server.stop(0);
        }
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Clicks later on the event thread, since a click may open a modal message. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The text of the message box that shows up next, which is then closed. */
    static String nextMessage() throws Exception {
        List<JOptionPane> panes = new ArrayList<>();
        waitFor("a message", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    panes.addAll(find(((JDialog) w).getContentPane(), JOptionPane.class));
                }
            }
            return !panes.isEmpty();
        });
        String message = String.valueOf(panes.get(0).getMessage());
        onEdt(() -> {
            SwingUtilities.getWindowAncestor(panes.get(0)).dispose();
            return null;
        });
        return message;
    }

    static void login(String domain, String password) throws Exception {
        onEdt(() -> {
            List<JTextField> fields = find(frame.getContentPane(), JTextField.class);
            fields.removeIf(f -> !f.isShowing() || f instanceof JPasswordField);
            fields.get(0).setText(domain);
            fields.get(1).setText("payroll");
            find(frame.getContentPane(), JPasswordField.class).get(0).setText(password);
            return null;
        });
        click(button(frame.getContentPane(), "Login"));
    }

    @Test
    @Order(1)
    void loginChecksFieldsThenAsksTheServer() throws Exception {
        login("", "secret");
        assertTrue(nextMessage().contains("cannot be blank"));
        login("http://localhost:18091", "wrong");
        String wrong = nextMessage();
        assertTrue(wrong.contains("Invalid User Name/Password"), wrong);
        login("http://localhost:18091", "secret");
        waitFor("the batches", () -> !find(frame.getContentPane(), JTable.class).isEmpty()
                && find(frame.getContentPane(), JTable.class).get(0).getRowCount() == 2);
        assertEquals("http://localhost:18091", config.get("domain-name"));
    }

    @Test
    @Order(2)
    void signAllUploadsEncryptedFormsSignedAtTheirLink() throws Exception {
        waitFor("the key", () -> find(frame.getContentPane(), JComboBox.class).stream().anyMatch(c -> "signer".equals(c.getItemAt(1))));
        onEdt(() -> {
            find(frame.getContentPane(), JComboBox.class).stream().filter(c -> "signer".equals(c.getItemAt(1))).findFirst().get().setSelectedItem("signer");
            return null;
        });
        click(button(frame.getContentPane(), "Sign All"));
        waitFor("the completion card", () -> find(frame.getContentPane(), JLabel.class).stream()
                .anyMatch(l -> l.isShowing() && "All the batches are signed successfully!".equals(l.getText())));
        File uploaded = new File(dir, "uploads/2025-11-1.zip");
        assertTrue(uploaded.exists() && new File(dir, "uploads/2025-11-2.zip").exists() && new File(dir, "uploads/2025-12-1.zip").exists());
        try (ZipFile zip = new ZipFile(uploaded)) {
            byte[] pdf = zip.getInputStream(zip.getEntry("Form16_E002.pdf")).readAllBytes();
            PdfReader reader = new PdfReader(pdf, "RAVI0202".getBytes());
            assertTrue(reader.isEncrypted());
            AcroFields fields = reader.getAcroFields();
            assertEquals(List.of("authorized-signatory"), fields.getSignatureNames());
            AcroFields.FieldPosition at = fields.getFieldPositions("authorized-signatory").get(0);
            assertEquals(330, at.position.getLeft(), 0.5);
            assertEquals(150, at.position.getTop(), 0.5);
        }
    }

    @Test
    @Order(3)
    void rowButtonSignsThatBatchOnly() throws Exception {
        JTable table = find(frame.getContentPane(), JTable.class).get(0);
        onEdt(() -> {
            find(frame.getContentPane(), JComboBox.class).stream().filter(c -> Integer.valueOf(2024).equals(c.getItemAt(1))).findFirst().get()
                    .setSelectedItem(2024);
            return null;
        });
        waitFor("the 2024 batch", () -> table.isShowing() && table.getRowCount() == 1);
        onEdt(() -> {
            table.editCellAt(0, 4);
            ((AbstractButton) table.getEditorComponent()).doClick();
            return null;
        });
        waitFor("the upload", () -> new File(dir, "uploads/2024-7-1.zip").exists());
    }

    @Test
    @Order(4)
    void proxyDialogKeepsThePasswordEncrypted() throws Exception {
        Map<String, Object> proxyConfig = new HashMap<>();
        JDialog dialog = onEdt(() -> {
            ProxyDialog d = new ProxyDialog(frame, httpService, proxyConfig);
            d.setModal(false);
            d.setVisible(true);
            List<JTextField> fields = find(d.getContentPane(), JTextField.class);
            fields.get(0).setText("proxy.example");
            fields.get(1).setText("3128");
            fields.get(2).setText("puser");
            find(d.getContentPane(), JPasswordField.class).get(0).setText("ppass");
            button(d.getContentPane(), "Save").doClick();
            return d;
        });
        assertTrue(!dialog.isShowing());
        assertEquals("proxy.example", proxyConfig.get("proxy-host"));
        assertEquals(3128, proxyConfig.get("proxy-port"));
        assertNotEquals("ppass", proxyConfig.get("proxy-password"));
        assertEquals("ppass", EncryptionUtils.getInstance().decrypt((String) proxyConfig.get("proxy-password")));
    }

    @Test
    @Order(5)
    void mainKeepsItsConfigInTheUserDataFolderAtExit() throws Exception {
        File appData = new File(dir, "appdata");
        // The second start finds a config file that is no JSON and starts with an empty config.
        for (String version : List.of("9.9.8", "9.9.9")) {
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Djava.security.properties=../stubs/keystore/windows-my.security", "-Dwindows.my.keystore=" + new File(dir, "key.p12"),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), version).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "main.log"));
            builder.environment().put("APPDATA", appData.getPath());
            Process main = builder.start();
            Thread.sleep(6000);
            main.destroy();
            main.waitFor();
            File[] folders = appData.listFiles();
            assertTrue(folders != null && folders.length == 1, java.nio.file.Files.readString(new File(dir, "main.log").toPath()));
            File saved = new File(folders[0], "config.ini");
            assertEquals(version, StubHttp.JSON.readTree(saved).path("version").asText());
            java.nio.file.Files.writeString(saved.toPath(), "{bad");
        }
    }

    @Test
    @Order(6)
    void keyPollFollowsTheStoreWhileNoKeyIsChosen() throws Exception {
        JComboBox<?> keys = find(frame.getContentPane(), JComboBox.class).stream().filter(c -> "".equals(c.getItemAt(0))).findFirst().get();
        File p12 = new File(System.getProperty("windows.my.keystore"));
        File away = new File(dir, "unplugged.p12");
        assertTrue(p12.renameTo(away));
        onEdt(() -> {
            keys.setSelectedItem("");
            return null;
        });
        waitFor("the key to go", () -> keys.getItemCount() == 1);
        assertTrue(away.renameTo(p12));
        waitFor("the key to come back", () -> keys.getItemCount() == 2 && "signer".equals(keys.getItemAt(1)));
    }
}
