/*
 * Stand-in for the payroll server that the Form 16 signer logs in to, downloads unsigned Form 16
 * files from and uploads signed ones to. Users, the minimum signer version, the signing details and
 * the years, batches, sub-batches and employees come from a JSON data file (see
 * payroll-data.json). Each download is a zip of freshly made Form16_<employee id>.pdf files, each
 * with a link to "#signature-element" where the signature belongs. Uploaded zips are written to
 * the folder in the dataDir property (default stub-data); statuses are kept in memory, and a batch
 * stops being listed once all its sub-batches report completed (4).
 *
 * java -DdataDir=stub-data -cp ... stubs.PayrollServerStub stubs/servers/payroll-data.json [port, default 8091]
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PayrollServerStub extends StubHttp {

    private static final String BASE = "/v2/payroll/admin/form-16/external-signer/";

    private final JsonNode data;
    private final File dataDir;
    /** Session id to its CSRF token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "year/batch/subBatch" to the last status reported. */
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    public PayrollServerStub(JsonNode data, File dataDir) {
        this.data = data;
        this.dataDir = dataDir;
        route("POST", "/j_spring_security_check", (ex, p, f) -> login(ex, f));
        route("GET", "/ping.json", (ex, p, f) -> Map.of("alive", session(ex) != null));
        route("GET", BASE + "minimum-version", (ex, p, f) -> Map.of("digitalSignerMinVersion", data.path("minimumVersion").asText()));
        route("GET", BASE + "years", (ex, p, f) -> {
            session(ex);
            List<Integer> years = new ArrayList<>();
            data.path("years").fieldNames().forEachRemaining(y -> years.add(Integer.valueOf(y)));
            return Map.of("batchYears", years);
        });
        route("GET", BASE + "batches/(\\d+)", (ex, p, f) -> {
            session(ex);
            return Map.of("batches", batches(p.group(1)));
        });
        route("GET", BASE + "sign-details/(\\d+)", (ex, p, f) -> {
            session(ex);
            return data.path("signDetails");
        });
        route("GET", BASE + "years/(\\d+)/batches/(\\d+)/(\\d+)/passwords", (ex, p, f) -> {
            session(ex);
            Map<String, Object> passwords = new LinkedHashMap<>();
            for (JsonNode employee : employees(p.group(1), p.group(2), p.group(3))) {
                passwords.put(employee.path("id").asText(), Map.of("password", employee.path("password").asText()));
            }
            return passwords;
        });
        route("GET", BASE + "download/years/(\\d+)/batches/(\\d+)/(\\d+)", (ex, p, f) -> {
            session(ex);
            return zipOfForms(p.group(1), p.group(2), employees(p.group(1), p.group(2), p.group(3)));
        });
        route("GET", BASE + "csrf-token", (ex, p, f) -> Map.of("token", sessions.get(session(ex))));
        route("POST", BASE + "upload", (ex, p, f) -> upload(ex));
        route("POST", BASE + "years/(\\d+)/batches/(\\d+)/(\\d+)/status", (ex, p, f) -> {
            csrf(ex);
            JsonNode body = JSON.readTree(ex.getRequestBody());
            statuses.put(p.group(1) + "/" + p.group(2) + "/" + p.group(3), body.path("status").asInt());
            return Map.of("success", true);
        });
    }

    private Object login(HttpExchange exchange, Map<String, String> form) {
        JsonNode password = data.path("users").get(form.getOrDefault("j_username", ""));
        if (password == null || !password.asText().equals(form.get("j_password"))) {
            throw new Answer(403, Map.of("success", false, "message", "Bad credentials"));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, UUID.randomUUID().toString());
        exchange.getResponseHeaders().add("Set-Cookie", "STUBSESSION=" + session + "; Path=/");
        return Map.of("success", true);
    }

    private String session(HttpExchange exchange) {
        String session = cookie(exchange, "STUBSESSION");
        if (session == null || !sessions.containsKey(session)) {
            throw new Answer(401, Map.of("message", "Not logged in"));
        }
        return session;
    }

    private void csrf(HttpExchange exchange) {
        if (!sessions.get(session(exchange)).equals(exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
            throw new Answer(403, Map.of("message", "Bad CSRF token"));
        }
    }

    /** The year's batches that still have a sub-batch not reported completed. */
    private List<Map<String, Object>> batches(String year) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonNode batch : data.path("years").path(year)) {
            List<String> open = new ArrayList<>();
            int employees = 0;
            for (var it = batch.path("subBatches").fields(); it.hasNext();) {
                var sub = it.next();
                employees += sub.getValue().size();
                if (!Integer.valueOf(4).equals(statuses.get(year + "/" + batch.path("id").asText() + "/" + sub.getKey()))) {
                    open.add(sub.getKey());
                }
            }
            if (!open.isEmpty()) {
                list.add(Map.of("id", batch.path("id").asInt(), "year", Integer.valueOf(year), "title", batch.path("title").asText(),
                        "employeeCount", employees, "subbatchlist", open));
            }
        }
        return list;
    }

    private JsonNode employees(String year, String batchId, String subBatchId) {
        for (JsonNode batch : data.path("years").path(year)) {
            if (batch.path("id").asText().equals(batchId) && batch.path("subBatches").has(subBatchId)) {
                return batch.path("subBatches").path(subBatchId);
            }
        }
        throw new Answer(404, Map.of("message", "No sub-batch " + year + "/" + batchId + "/" + subBatchId));
    }

    /** One Form16_<id>.pdf per employee, with the signature place marked by a link. */
    private static byte[] zipOfForms(String year, String batchId, JsonNode employees) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (JsonNode employee : employees) {
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                Document document = new Document();
                PdfWriter writer = PdfWriter.getInstance(document, pdf);
                document.open();
                document.add(new Paragraph("FORM No. 16, financial year " + year + ", batch " + batchId));
                document.add(new Paragraph("Employee: " + employee.path("name").asText() + " (" + employee.path("id").asText() + ")"));
                document.add(new Paragraph("Signature of person responsible for deduction of tax"));
                writer.addAnnotation(PdfAnnotation.createLink(writer, new Rectangle(330, 80, 530, 150),
                        PdfAnnotation.HIGHLIGHT_NONE, new PdfAction("#signature-element")));
                document.close();
                out.putNextEntry(new ZipEntry("Form16_" + employee.path("id").asText() + ".pdf"));
                out.write(pdf.toByteArray());
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    /** Stores the uploaded file as <year>-<batchId>-<subBatchId>.zip under the data folder. */
    private Object upload(HttpExchange exchange) throws Exception {
        csrf(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(exchange.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
        String name = text(parts, "year") + "-" + text(parts, "batchId") + "-" + text(parts, "subBatchId") + ".zip";
        if (!parts.containsKey("file")) {
            throw new Answer(400, Map.of("message", "No file"));
        }
        dataDir.mkdirs();
        Files.write(new File(dataDir, name).toPath(), parts.get("file"));
        return Map.of("success", true, "stored", name);
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        if (value == null) {
            throw new Answer(400, Map.of("message", "Missing " + name));
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    /** Parts of a multipart/form-data body by their field name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        JsonNode data = JSON.readTree(new File(args[0]));
        new PayrollServerStub(data, new File(System.getProperty("dataDir", "stub-data"))).start(port);
        System.out.println("Payroll server stand-in on http://127.0.0.1:" + port);
    }
}
