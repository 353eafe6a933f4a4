package com.brirevan.cougar.utils.form16signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.brirevan.cougar.utils.form16signer.model.HttpProxy;
import com.brirevan.cougar.utils.form16signer.model.Version;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.model.table.Record.Status;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.sun.net.httpserver.HttpServer;

class SignerRulesTest {

    @Test
    void minimumVersionRefusesOnlyOlderVersionsComparedByNumber() {
        Version minimum = new Version("1.0.10");
        assertTrue(minimum.allowed(new Version("1.0.9")));
        assertTrue(minimum.allowed(new Version("0.9")));
        assertFalse(minimum.allowed(new Version("1.0.10")));
        assertFalse(minimum.allowed(new Version("1.1")));
    }

    @Test
    void batchProgressAndStatusAddUpOverItsSubBatches() {
        Record record = new Record(11, 2025, null, null, null, null, "Sign", List.of("1", "2"));
        record.addDownload(1, 50f);
        record.addDownload(1, 100f);
        record.addDownload(2, 50f);
        assertEquals(75f, record.getDownload(), 0.001);

        record.setStatus(1, Status.PROCESSING);
        record.setStatus(2, Status.PROCESSING);
        record.setDownloadStatus(1, Status.COMPLETED);
        record.setSignStatus(1, Status.COMPLETED);
        record.setUploadStatus(1, Status.ERROR);
        record.setStatus(1, Status.COMPLETED);
        assertEquals(Status.PROCESSING, record.getStatus());
        assertEquals(null, record.getDownloadStatus());
        // Each phase finishes on the segments' own phase statuses, while their overall ones run.
        record.setDownloadStatus(2, Status.COMPLETED);
        record.setSignStatus(2, Status.COMPLETED);
        record.setUploadStatus(2, Status.COMPLETED);
        assertEquals(Status.COMPLETED, record.getDownloadStatus());
        assertEquals(Status.COMPLETED, record.getSignStatus());
        assertEquals(Status.ERROR, record.getUploadStatus());
        record.setStatus(2, Status.ERROR);
        assertEquals(Status.ERROR, record.getStatus());
    }

    @Test
    void loginSendsThePasswordInTheBodyAndAnUploadWithAnEmptyReplySucceeds(@TempDir File dir) throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + "?" + exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = path.endsWith("csrf-token") ? "{\"token\":\"t\"}".getBytes() : path.endsWith("upload") ? new byte[0] : "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpService http = new HttpService(new JsonService(), new HttpProxy(new HashMap<>(), true));
            http.setBaseURL("http://localhost:" + server.getAddress().getPort());
            http.login("payroll", "secret");
            assertEquals("/j_spring_security_check?null j_username=payroll&j_password=secret", requests.get(0));
            File signed = new File(dir, "signed.zip");
            Files.writeString(signed.toPath(), "zip");
            http.uploadSignedFile(2025, 11, 1, signed, progress -> {});
            http.close();
        } finally {
            server.stop(0);
        }
    }
}
