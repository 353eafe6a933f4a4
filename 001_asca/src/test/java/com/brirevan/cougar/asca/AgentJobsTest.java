package com.brirevan.cougar.asca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;
import com.sun.net.httpserver.HttpServer;

import stubs.AppServerStub;

/**
 * The agent started as a user starts it (WebAppMain in its own JVM, webapp/ in the working
 * directory) against the application server stand-in, driven over HTTP the way its pages do.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {

    private static final String AGENT = "http://localhost:9001";
    private static final String SERVER = "http://localhost:18090";

    @TempDir
    static File data;
    @TempDir
    static File swipes;

    static HttpServer server;
    static Process agent;
    static HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("dataDir", new File(data, "server").getPath());
        server = new AppServerStub(Map.of("admin", "secret"), Map.of("ACME", "Acme Doors")).start(18090);
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String day = LocalDate.now().toString();
        Files.writeString(new File(swipes, "swipes_" + today + ".csv").toPath(),
                "E001," + day + " 09:00:00,Asha\nE002," + day + " 09:05:00,Ravi\nE003,not-a-date,Meena\n");
        startAgent();
    }

    static void startAgent() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dastra.version=1.0", "-Dapplication.version=1.0",
                "-cp", System.getProperty("java.class.path"), WebAppMain.class.getName(), "start");
        builder.environment().put("ALLUSERSPROFILE", data.getPath());
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(data, "agent.log")));
        agent = builder.start();
        for (int i = 0; i < 120; i++) {
            try {
                get("/login");
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("agent did not start: " + Files.readString(new File(data, "agent.log").toPath()));
    }

    @AfterAll
    static void stop() throws Exception {
        if (agent != null) {
            agent.destroy();
            agent.waitFor();
        }
        server.stop(0);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(AGENT + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return http.send(HttpRequest.newBuilder(URI.create(AGENT + path)).header("X-Requested-With", "XMLHttpRequest")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String session() {
        return ((CookieManager) http.cookieHandler().get()).getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
    }

    static String stub(String path) throws Exception {
        String id = http.send(HttpRequest.newBuilder(URI.create(SERVER + "/stub/agents")).build(), HttpResponse.BodyHandlers.ofString())
                .body().replaceAll("[\\[\\]\"]", "");
        return http.send(HttpRequest.newBuilder(URI.create(SERVER + "/stub/" + id + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    @Order(1)
    void startsWithItsDatabaseAndSendsEveryPageToLogin() throws Exception {
        assertTrue(new File(data, "Brirevan-ASCA2/data/ascadb").isDirectory());
        HttpResponse<String> home = get("/home");
        assertEquals(302, home.statusCode());
        assertTrue(home.headers().firstValue("Location").orElse("").endsWith("/login"));
        String login = get("/login").body();
        assertTrue(login.contains("name=\"password\"") && login.contains("Version 1.0"), login);
    }

    @Test
    @Order(2)
    void loginShowsTheServerReasonThenProvisions() throws Exception {
        HttpResponse<String> wrong = post("/login", "url", SERVER, "user", "admin", "password", "nope");
        assertTrue(wrong.body().contains("Bad credentials"), wrong.body());
        String before = session();
        HttpResponse<String> right = post("/login", "url", SERVER, "user", "admin", "password", "secret");
        assertTrue(right.body().contains("\"redirect\":\"/home\""), right.body());
        assertNotEquals(before, session());
        String agents = http.send(HttpRequest.newBuilder(URI.create(SERVER + "/stub/agents")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(agents.matches("\\[\"[0-9a-f-]{36}\"\\]"), agents);
    }

    @Test
    @Order(3)
    void homeAndItsJson() throws Exception {
        HttpResponse<String> home = get("/home");
        assertEquals(200, home.statusCode());
        assertFalse(home.body().contains("template error"), home.body());
        assertTrue(get("/home/cursorinfo").body().contains("\"isSyncOK\""));
        assertTrue(get("/home/swipeinfo").body().contains("\"swipeList\""));
    }

    @Test
    @Order(4)
    void loaderSetupListsVendorsChecksFoldersAndDatabases() throws Exception {
        assertTrue(get("/loader/setup").body().contains("Acme Doors"));
        String mapping = "{\"installationName\":\"Gate\",\"fileType\":\"csv\",\"vendor\":\"ACME\",\"dbProvider\":\"\","
                + "\"fileLocation\":\"%s\",\"filePrefix\":\"swipes_\",\"fileDateFormat\":\"yyyyMMdd\",\"fileExtension\":\"csv\","
                + "\"mapping\":[{\"source\":\"c1\",\"destination\":\"employeeno\"},"
                + "{\"source\":\"c2\",\"destination\":\"datetime\",\"format\":\"yyyy-MM-dd HH:mm:ss\"},"
                + "{\"source\":\"c3\",\"destination\":\"employeename\"}]}";
        String missing = post("/loader/setup/csv/csvmappingdata", "mappingJson", String.format(mapping, "/no/such/folder")).body();
        assertTrue(missing.contains("File location is incorrect"), missing);
        String saved = post("/loader/setup/csv/csvmappingdata", "mappingJson", String.format(mapping, swipes.getPath())).body();
        assertTrue(saved.contains("\"redirect\":\"/home\""), saved);
        assertEquals("1.0", stub("/version"));
        String refused = post("/loader/setup/db/dbTestConnection", "fileType", "jdbc", "dbProvider", "postgresql", "dbHost", "127.0.0.1",
                "dbPort", "1", "dbName", "swipes", "dbUserName", "u", "dbPassword", "p").body();
        assertTrue(refused.contains("_page-message") && !refused.contains("\"_success\":true"), refused);

        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2010, new File(swipes, "gate.accdb"))) {
            new TableBuilder("Swipes").addColumn(new ColumnBuilder("EmpNo", DataType.TEXT))
                    .addColumn(new ColumnBuilder("SwipeTime", DataType.SHORT_DATE_TIME)).toTable(db);
        }
        String[] access = { "fileType", "jdbc", "dbProvider", "msaccess", "fileLocation", swipes.getPath(), "dbName", "gate", "dbSwipeTable", "Swipes" };
        assertEquals("{}", post("/loader/setup/db/dbTestConnection", access).body());
        assertEquals("{\"tableList\":[\"Swipes\"]}", post("/loader/setup/db/fecthtables", access).body());
        assertEquals("{\"tblColumnName\":[\"EmpNo\",\"SwipeTime\"]}", post("/loader/setup/db/fecthcolumns", access).body());
    }

    @Test
    @Order(5)
    void settingsSaveBackSweepAndScheduler() throws Exception {
        assertTrue(post("/setting/back-sweep/save", "backSweepScheduleTime", "7200000", "backSweepDays", "3").body().contains("Data saved"));
        assertTrue(get("/setting/backSweepInfo").body().contains("value=\"3\""));
        assertTrue(post("/setting/setonoff", "action", "offBtn").body().contains("Action completed"));
        assertTrue(get("/setting/cursorInfo").body().contains("<td>off</td>"));
        post("/setting/setonoff", "action", "onBtn");
        assertTrue(get("/setting/cursorInfo").body().contains("<td>on</td>"));
    }

    @Test
    @Order(6)
    void collectsTheCsvRowsWithValidDates() throws Exception {
        String list = "";
        for (int i = 0; i < 90 && !list.contains("E002"); i++) {
            Thread.sleep(1000);
            list = get("/home/swipeinfo").body();
        }
        assertTrue(list.contains("\"employeeId\":\"E001\"") && list.contains("\"employeeId\":\"E002\""), list);
        assertFalse(list.contains("E003"), list);
        assertTrue(get("/home/cursorinfo").body().contains("\"ISOLastSwipeDate\":\"" + LocalDate.now()));
    }

    @Test
    @Order(7)
    void restartReportsItsVersionAndArchivesOldDoneFiles() throws Exception {
        File swipeDir = new File(data, "Brirevan-ASCA2/swipes");
        File old = new File(swipeDir, "done/1-01-01-2026.txt");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "2026-01-01T09:00:00.000Z,E001,Gate,\n");
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        agent.destroy();
        agent.waitFor();
        startAgent();
        assertEquals("1.0", stub("/version"));
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(old.exists());
        File[] zips = new File(swipeDir, "archive").listFiles();
        assertEquals(1, zips.length);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zips[0])) {
            assertTrue(zip.getEntry("1-01-01-2026.txt") != null);
        }
    }

    @Test
    @Order(8)
    void serviceStartFailsWhileItsPortIsTaken() throws Exception {
        // The agent holds the port, so this start in the test's own JVM cannot serve.
        assertThrows(java.io.IOException.class, () -> new LinuxMain().start());
        new LinuxMain().stop();
    }

    @Test
    @Order(9)
    void logoutSendsHomeBackToLogin() throws Exception {
        post("/login", "url", SERVER, "user", "admin", "password", "secret");
        assertEquals(200, get("/home").statusCode());
        get("/logout");
        assertEquals(302, get("/home").statusCode());
    }
}
