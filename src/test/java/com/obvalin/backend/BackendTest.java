/*
 * Runs the backend on a free port before each test and stops it afterwards, calling it with
 * form-encoded POSTs as the app does. `post` builds the form and parses the JSON reply, and
 * `login` supplies the access token the other calls need. Outcomes are read from the reply's
 * "status" field: a login with a wrong password, an expired account or a bad token gets its own
 * code there. Each test starts again from the seed file.
 */
package com.obvalin.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server on a free port, called as the app calls it (form posts). */
public class BackendTest {

    private Backend backend;

    @Before
    public void start() throws IOException {
        Path seed = Paths.get("stubs/backend/seed.json");
        // The seed is looked for in the working directory and then one level up, so the tests find
        // it from either place.
        if (!Files.exists(seed)) seed = Paths.get("../stubs/backend/seed.json");
        backend = Backend.start(0, seed);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private JsonObject post(String path, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Arguments come in key/value pairs; an odd count throws on the last key. Only values are
        // URL-encoded, e.g. "a b" becomes "a+b".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here for an error HTTP status, so failures such as 201 or 401
        // arrive in the JSON body of a successful reply.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private String login() throws IOException {
        JsonObject reply = post("fleet_login", "email", "agent@example.com", "password", "agent123");
        assertEquals(200, reply.get("status").getAsInt());
        // The token is the first fleet's access_token under data.fleetInfo.
        return reply.getAsJsonObject("data").getAsJsonArray("fleetInfo").get(0).getAsJsonObject().get("access_token").getAsString();
    }

    @Test
    public void loginChecksThePassword() throws IOException {
        assertNotNull(login());
        JsonObject wrong = post("fleet_login", "email", "agent@example.com", "password", "not-it");
        // A wrong password gets 201 with a message; an expired account gets 401.
        assertEquals(201, wrong.get("status").getAsInt());
        assertFalse(wrong.get("message").getAsString().isEmpty());
        assertEquals(401, post("fleet_login", "email", "expired@example.com", "password", "expired123").get("status").getAsInt());
    }

    @Test
    public void badTokenGets101() throws IOException {
        // A request made with an unknown token gets 101 in the reply's status.
        assertEquals(101, post("view_task_for_date", "access_token", "bad", "date", LocalDate.now().toString()).get("status").getAsInt());
    }

    @Test
    public void statusChangeShowsInLaterRead() throws IOException {
        String token = login();
        // A later read must return the changed status, showing the server stores it.
        assertEquals(200, post("change_job_status", "access_token", token, "job_id", "5101", "job_status", "1").get("status").getAsInt());
        JsonObject task = post("get_task_by_id", "access_token", token, "job_id", "5101")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(1, task.get("job_status").getAsInt());
    }

    @Test
    public void barcodeExportListsTheBarcodesAdded() throws IOException {
        String token = login();
        post("add_task_details", "access_token", token, "job_id", "5101", "type", "barcode_added", "text", "BC-778");
        // The export reply carries a URL under data.pdf, and the file it points to must list the
        // barcode added just before.
        String url = post("export_barcode_job", "access_token", token, "job_id", "5101").getAsJsonObject("data").get("pdf").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("BC-778"));
        }
    }

    @Test
    public void offlineStatusKeepsItsReason() throws IOException {
        String token = login();
        // The offline payload is a JSON string inside the form; its status entry with a reason
        // shows up in the task's history text.
        post("update_offline_data", "access_token", token, "job_id", "5101", "data", "{\"statuses\":[{\"job_status\":3,\"reason\":\"Shop shut\",\"utc_timestamp\":\"2026-12-15T09:00:00Z\"}]}");
        String task = post("get_task_by_id", "access_token", token, "job_id", "5101").toString();
        assertTrue(task.contains("Status changed to 3: Shop shut"));
    }
}
