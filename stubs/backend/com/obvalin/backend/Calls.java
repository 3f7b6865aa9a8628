// Stand-in for the app's server: the agent, task, money and schedule calls, computed from the seeded state.
package com.obvalin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static com.obvalin.backend.Backend.Fail;
import static com.obvalin.backend.Backend.Req;
import static com.obvalin.backend.Backend.ok;
import static com.obvalin.backend.Backend.reply;

/**
 * Task status values are the app's (0 assigned, 1 started, 2 successful, 3 failed, 4 arrived,
 * 6 unassigned, 7 accepted, 8 declined, 9 cancelled); job_type 0 is a pickup, 1 a delivery. A task
 * offered to agents has job_status 6 and either "offered_to" (fleet ids) or "freelance": true.
 */
final class Calls {

    private final Backend b;

    Calls(Backend backend) {
        b = backend;
    }

    void register() {
        b.state.getAsJsonArray("tasks").forEach(t -> withDefaults(t.getAsJsonObject()));
        Map<String, Backend.Call> c = b.calls;
        c.put("fleet_login", this::login);
        c.put("fleet_access_token_login", r -> ok(loginData(b.agent(r), r.s("access_token"))));
        c.put("fleet_forgot_password", this::forgotPassword);
        c.put("fleet_logout", this::logout);
        c.put("update_fleet_consent", r -> {
            fleet(b.agent(r)).addProperty("terms_and_conditions", r.i("terms_and_conditions", 1));
            return ok("Consent saved", null);
        });
        c.put("edit_profile", this::editProfile);
        c.put("change_fleet_status", r -> {
            int available = r.i("is_available", 0);
            fleet(b.agent(r)).addProperty("is_available", available); // a later login reads it back
            return ok(object("pop_up_message", object("is_active", 1, "message", available == 1 ? "You are now on duty" : "You are now off duty")));
        });
        c.put("submit_fleet_right", this::submitFleetRight);
        c.put("get_all_languages", r -> ok(object("languages", b.state.get("languages"))));
        c.put("get_translations", this::translations);
        c.put("get_team_tags_on_signup", r -> {
            b.agent(r);
            return ok(object("teams", b.state.get("teams"), "tags", b.state.get("tags")));
        });
        c.put("submit_sign_up_template", this::submitSignUpTemplate);
        c.put("acknowledge_signup_verification", this::acknowledge);
        c.put("insert_checker_fleet", r -> {
            JsonObject f = fleet(b.agent(r));
            f.addProperty("checkerAuthorization", 1);
            f.addProperty("checker_signed_name", r.need("signed_name"));
            f.addProperty("checker_ssn_number", r.need("ssn_number"));
            f.addProperty("checker_copy_requested", r.i("copy_requested", 0));
            return ok("Authorization submitted", null);
        });

        c.put("view_task_for_date", this::viewTaskForDate);
        c.put("view_tasks_for_month", this::viewTasksForMonth);
        c.put("get_related_task", this::relatedTasks);
        c.put("get_task_by_id", r -> {
            JsonObject a = b.agent(r);
            return ok(array(counted(visible(a, task(r.need("job_id"))))));
        });
        c.put("change_job_status", this::changeStatus);
        c.put("update_job_status", this::changeStatus);
        c.put("get_new_tasks", this::newTasks);
        c.put("get_freelancer_job_for_date", this::freelancerJobs);
        c.put("decline_freelancer_job", this::declineFreelancer);
        c.put("create_task", this::createTask);
        c.put("edit_task", this::editTask);
        c.put("get_templates", r -> {
            b.agent(r);
            JsonArray names = new JsonArray();
            for (JsonElement t : b.state.getAsJsonArray("templates")) names.add(t.getAsJsonObject().get("name"));
            return ok(names);
        });
        c.put("add_task_details", r -> addHistory(r, r.need("type"), text(r)));
        c.put("signature_upload", r -> addHistory(r, "signature_image_added", r.need("signature")));
        c.put("clients_signature_upload", r -> addHistory(r, r.s("type") == null ? "signature_image_added" : r.s("type"), r.need("signature")));
        c.put("update_task_detail", this::updateTaskDetail);
        c.put("delete_task_detail", this::deleteTaskDetail);
        c.put("update_custom_fields", this::updateCustomFields);
        c.put("update_custom_field_for_file", this::updateCustomFields);
        c.put("update_table_fields", this::updateTableFields);
        c.put("update_offline_data", this::updateOfflineData);
        c.put("verify_task_otp", r -> {
            JsonObject t = mine(b.agent(r), r.need("job_id"));
            if (!str(t, "otp").equals(r.need("otp"))) throw new Fail(201, "The OTP is not correct");
            t.addProperty("otp_verified", 0);
            return ok("OTP verified", null);
        });
        c.put("call_me", r -> {
            mine(b.agent(r), r.need("job_id"));
            return ok("The customer will be called", null);
        });
        c.put("get_invoice", this::invoice);
        c.put("export_job", r -> ok(exportFile(r)));
        c.put("export_barcode_job", r -> ok(object("pdf", new JsonPrimitive(barcodeFile(r)))));
        c.put("upload_user_rating", r -> {
            JsonObject t = mine(b.agent(r), r.need("job_id"));
            t.add("rating", new JsonPrimitive(Double.parseDouble(r.need("rating"))));
            t.addProperty("rating_comment", r.s("comment"));
            return ok("Thank you for the rating", null);
        });
        c.put("update_fleet_location", this::updateLocation);
        c.put("get_upload_link", r -> {
            b.agent(r);
            String id = b.newId() + "-" + r.need("file_name").replaceAll("[^A-Za-z0-9._-]", "_");
            b.uploadLinks.add(id);
            return ok(object("url", b.url() + "uploads/" + id, "source_url", b.url() + "files/" + id, "file_name", r.s("file_name")));
        });

        c.put("fetch_job_report", r -> ok(report(mine(b.agent(r), r.need("job_id")))));
        c.put("get_weekly_job_report", this::weeklyReport);
        c.put("get_agent_wallet_data", this::wallet);
        c.put("get_fleet_capacity", this::capacity);
        c.put("get_incentive_fleet_report", this::incentives);
        c.put("get_today_tag_based_incentive", this::todayTagIncentive);
        c.put("get_tag_based_incentive_fleet_report", this::tagIncentiveHistory);
        c.put("get_jobs_lat_lng_for_heat_map", this::heatMap);
        c.put("get_week_availability", this::weekAvailability);
        c.put("set_day_availability", this::setDayAvailability);
        c.put("get_paytm_details", r -> {
            JsonElement p = b.agent(r).get("payout");
            if (p == null || p.isJsonNull()) throw new Fail(201, "No payout method added yet");
            return ok(p);
        });
        c.put("register_paytm_account", this::registerPayout);
        c.put("delete_payout_account", r -> {
            b.agent(r).add("payout", JsonNull.INSTANCE);
            return ok("Payout method removed", null);
        });
        c.put("get_paytm_transactions", this::payoutHistory);
        c.put("read_transfer_history_fleet", this::transferHistory);
        c.put("verify_fleet_otp", r -> {
            JsonObject f = fleet(b.agent(r));
            if (!str(f, "registration_otp").equals(r.need("otp"))) throw new Fail(201, "Wrong OTP");
            // A verified phone goes on to the signup template.
            f.addProperty("registration_status", 3);
            return ok("OTP verified", object("registration_status", 3));
        });
        c.put("update_stripe_account", r -> {
            JsonObject f = fleet(b.agent(r));
            JsonObject account = new JsonObject();
            r.p.forEach((key, value) -> { if (!key.equals("access_token")) account.addProperty(key, value); });
            f.add("stripe_account", account);
            f.addProperty("isBankInfoRequired", false);
            return ok("Stripe details saved", null);
        });
    }

    /** Members a task always has, which the seed may leave out. */
    static JsonObject withDefaults(JsonObject t) {
        if (!t.has("fields")) t.add("fields", new JsonObject());
        list(t.getAsJsonObject("fields"), "custom_field");
        if (!t.getAsJsonObject("fields").has("extras")) t.getAsJsonObject("fields").add("extras", new JsonObject());
        list(t, "task_history");
        for (String key : new String[]{"tags", "barcode", "customer_email", "order_id"}) if (!t.has(key)) t.addProperty(key, "");
        if (!t.has("accept_button")) t.addProperty("accept_button", "1"); // an offer is accepted or declined
        return t;
    }

    // Reading helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String key, int otherwise) {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static double dbl(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static JsonObject object(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : Backend.GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static JsonArray array(JsonElement one) {
        JsonArray a = new JsonArray();
        a.add(one);
        return a;
    }

    static JsonObject fleet(JsonObject agent) {
        return agent.getAsJsonObject("fleet");
    }

    static int fleetId(JsonObject agent) {
        return agent.get("fleet_id").getAsInt();
    }

    static LocalDate date(String s) {
        return LocalDate.parse(s.trim().substring(0, 10));
    }

    static JsonArray list(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    // Tasks

    List<JsonObject> tasks(Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : b.state.getAsJsonArray("tasks")) {
            if (filter.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        out.sort((x, y) -> time(x).compareTo(time(y)));
        return out;
    }

    JsonObject task(String jobId) {
        List<JsonObject> found = tasks(t -> str(t, "job_id").equals(jobId));
        if (found.isEmpty()) throw new Fail(201, "This task has been deleted", object("remove_job", 1, "job_id", jobId));
        return found.get(0);
    }

    /** The time a task is due: a delivery's delivery time, any other task's pickup (start) time. */
    static String time(JsonObject t) {
        return str(t, num(t, "job_type", 0) == 1 ? "job_delivery_datetime" : "job_pickup_datetime");
    }

    static boolean assignedTo(JsonObject agent, JsonObject t) {
        return num(t, "fleet_id", -1) == fleetId(agent);
    }

    static boolean offeredTo(JsonObject agent, JsonObject t) {
        if (num(t, "job_status", 0) != 6 || num(t, "fleet_id", -1) >= 0) return false;
        if (list(t, "declined_by").contains(new JsonPrimitive(fleetId(agent)))) return false;
        if (t.has("freelance") && t.get("freelance").getAsBoolean() && !t.has("offered_to")) return true; // offered_to narrows a freelance job to those agents
        return list(t, "offered_to").contains(new JsonPrimitive(fleetId(agent)));
    }

    JsonObject mine(JsonObject agent, String jobId) {
        JsonObject t = task(jobId);
        if (!assignedTo(agent, t)) throw new Fail(201, "This task is no longer assigned to you", object("remove_job", 1, "job_id", jobId));
        return t;
    }

    JsonObject visible(JsonObject agent, JsonObject t) {
        if (!assignedTo(agent, t) && !offeredTo(agent, t)) throw new Fail(201, "This task is no longer assigned to you", object("remove_job", 1));
        return t;
    }

    /** Tasks grouped by pickup_delivery_relationship, in time order. */
    static JsonArray grouped(List<JsonObject> tasks) {
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject t : tasks) {
            String key = str(t, "pickup_delivery_relationship");
            groups.computeIfAbsent(key.isEmpty() ? str(t, "job_id") : key, k -> new JsonArray()).add(t);
        }
        return array(groups.values());
    }

    JsonObject history(JsonObject t, String type, String description, Req r) {
        JsonObject h = object("id", b.newId(), "type", type, "description", description,
                "latitude", r.s("lat") == null ? "" : r.s("lat"), "longitude", r.s("lng") == null ? "" : r.s("lng"),
                "creation_datetime", Backend.now());
        list(t, "task_history").add(h);
        return h;
    }

    // Sign in and profile

    private JsonObject login(Req r) {
        JsonObject a = b.agentByEmail(r.need("email"));
        if (a == null || !str(a, "password").equals(r.need("password"))) {
            throw new Fail(201, "The email or password is not correct");
        }
        Backend.checkPlan(a);
        return ok("Signed in", loginData(a, b.issueToken(a)));
    }

    private JsonObject loginData(JsonObject a, String token) {
        JsonObject info = fleet(a).deepCopy();
        info.addProperty("access_token", token);
        info.add("fleet_id", a.get("fleet_id"));
        info.add("user_id", a.get("user_id"));
        info.add("email", a.get("email"));
        // A taxi fleet's agent gets its rides (vertical 1), so that a ride under way reopens at login.
        if (info.has("isTaxiTask") && info.get("isTaxiTask").getAsBoolean()) {
            List<JsonObject> rides = tasks(t -> assignedTo(a, t) && num(t, "vertical", 0) == 1);
            info.add("taxiTaskList", array(rides));
            rides.stream().filter(t -> num(t, "job_status", 0) == 1 || num(t, "job_status", 0) == 4).findFirst().ifPresent(t -> info.add("taxiTask", t));
        }
        // An agent's seeded "popup" (title, text, app_url, is_force) is the update popup of every login.
        return object("fleetInfo", array(info), "popup", a.has("popup") ? a.get("popup") : new JsonObject());
    }

    private JsonObject forgotPassword(Req r) {
        String email = r.need("email");
        if (b.agentByEmail(email) == null) throw new Fail(201, "No agent is registered with " + email);
        return ok("A link to reset the password has been sent to " + email, null);
    }

    private JsonObject logout(Req r) {
        if (r.s("access_token") == null || b.tokens.remove(r.s("access_token")) == null) {
            throw new Fail(101, "Your session has expired. Please sign in again.");
        }
        return ok("Signed out", null);
    }

    private JsonObject editProfile(Req r) {
        JsonObject f = fleet(b.agent(r));
        for (String key : new String[]{"transport_type", "transport_desc", "license", "color"}) {
            if (r.s(key) != null) f.addProperty(key, r.s(key));
        }
        return ok("Profile updated", f);
    }

    private JsonObject submitFleetRight(Req r) {
        JsonObject a = b.agent(r);
        list(a, "right_requests").add(object("right_type", r.need("right_type"), "comments", r.s("comments"), "creation_datetime", Backend.now()));
        return ok("Your request has been sent", null);
    }

    private JsonObject translations(Req r) {
        String lang = r.need("lang");
        JsonObject all = b.state.getAsJsonObject("translations");
        if (!all.has(lang)) throw new Fail(201, "No translations for " + lang);
        return ok(object("messages", all.get(lang)));
    }

    private JsonObject submitSignUpTemplate(Req r) {
        JsonObject a = b.agent(r);
        JsonObject f = fleet(a);
        for (JsonElement sent : r.json("fields").getAsJsonArray()) {
            JsonObject s = sent.getAsJsonObject();
            for (JsonElement field : list(f, "signup_template_data")) {
                JsonObject cf = field.getAsJsonObject();
                if (str(cf, "label").equals(str(s, "label"))) {
                    cf.add("fleet_data", s.get("data"));
                    if (s.has("expiry_date")) cf.add("expiry_date", s.get("expiry_date"));
                    if (s.has("child_items")) cf.add("child_items", s.get("child_items"));
                }
            }
        }
        if (r.s("team") != null) f.addProperty("selectedTeam", r.s("team"));
        // A first submission (not a profile edit) goes to verification.
        if (r.i("is_editable", 0) == 0 && num(f, "registration_status", 1) != 1) f.addProperty("registration_status", 4);
        return ok("Details submitted", object("registration_status", f.get("registration_status")));
    }

    private JsonObject acknowledge(Req r) {
        JsonObject a = b.agent(r);
        if (num(fleet(a), "registration_status", 1) == 7) fleet(a).addProperty("registration_status", 1);
        return ok(loginData(a, r.s("access_token")));
    }

    // Task lists

    private JsonObject viewTaskForDate(Req r) {
        JsonObject a = b.agent(r);
        LocalDate day = date(r.need("date"));
        List<JsonObject> plain = tasks(t -> assignedTo(a, t) && date(time(t)).equals(day) && str(t, "route_id").isEmpty());
        List<JsonObject> routed = tasks(t -> assignedTo(a, t) && date(time(t)).equals(day) && !str(t, "route_id").isEmpty());
        plain.forEach(this::counted);
        routed.forEach(this::counted);
        Map<String, JsonArray> routes = new LinkedHashMap<>();
        for (JsonObject t : routed) routes.computeIfAbsent(str(t, "route_id"), k -> new JsonArray()).add(t);
        return ok(object("data", grouped(plain), "routed_tasks", array(routes.values())));
    }

    private JsonObject viewTasksForMonth(Req r) {
        JsonObject a = b.agent(r);
        int month = Integer.parseInt(r.need("month")), year = Integer.parseInt(r.need("year"));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject t : tasks(t -> assignedTo(a, t))) {
            LocalDate d = date(time(t));
            if (d.getMonthValue() == month && d.getYear() == year) counts.merge(d.toString(), 1, Integer::sum);
        }
        JsonArray days = new JsonArray();
        counts.forEach((d, n) -> days.add(object("date", d, "task_count", n)));
        return ok(days);
    }

    private JsonObject relatedTasks(Req r) {
        JsonObject a = b.agent(r);
        String relation = r.s("pickup_delivery_relationship");
        visible(a, task(r.need("job_id")));
        return ok(array(tasks(t -> (assignedTo(a, t) || offeredTo(a, t))
                && (str(t, "pickup_delivery_relationship").equals(relation) || str(t, "job_id").equals(r.s("job_id"))))));
    }

    private JsonObject newTasks(Req r) {
        JsonObject a = b.agent(r);
        List<JsonObject> offers = tasks(t -> offeredTo(a, t) && !t.has("freelance") && secondsLeft(t) > 0);
        for (JsonObject t : offers) t.addProperty("time_left_in_seconds", secondsLeft(t));
        return ok(object("newTasks", grouped(offers)));
    }

    /** An offer lasts offer_seconds from the time the server first showed it. */
    private long secondsLeft(JsonObject t) {
        if (!t.has("offer_until")) {
            t.addProperty("offer_until", Backend.clock.getAsLong() + 1000L * num(t, "offer_seconds", 600));
        }
        return Math.max(0, (t.get("offer_until").getAsLong() - Backend.clock.getAsLong()) / 1000);
    }

    private JsonObject freelancerJobs(Req r) {
        JsonObject a = b.agent(r);
        LocalDate day = date(r.need("job_date"));
        JsonArray jobs = new JsonArray();
        for (JsonElement group : grouped(tasks(t -> offeredTo(a, t) && t.has("freelance") && date(time(t)).equals(day)))) {
            JsonArray pickups = new JsonArray(), deliveries = new JsonArray();
            for (JsonElement t : group.getAsJsonArray()) (num(t.getAsJsonObject(), "job_type", 0) == 0 ? pickups : deliveries).add(t);
            jobs.add(object("pickup_delivery_relationship", group.getAsJsonArray().get(0).getAsJsonObject().get("pickup_delivery_relationship"),
                    "pickups", pickups, "deliveries", deliveries));
        }
        return ok(object("freelancerTasks", jobs));
    }

    private JsonObject declineFreelancer(Req r) {
        JsonObject a = b.agent(r);
        JsonObject t = task(r.need("job_id"));
        for (JsonObject each : related(t)) {
            if (offeredTo(a, each)) list(each, "declined_by").add(fleetId(a));
        }
        return ok("Job declined", null);
    }

    /** A task with related_job_count: how many tasks share its pickup_delivery_relationship. */
    JsonObject counted(JsonObject t) {
        t.addProperty("related_job_count", related(t).size());
        return t;
    }

    List<JsonObject> related(JsonObject t) {
        String relation = str(t, "pickup_delivery_relationship");
        return relation.isEmpty() ? List.of(t) : tasks(x -> str(x, "pickup_delivery_relationship").equals(relation));
    }

    // Task status

    private JsonObject changeStatus(Req r) {
        JsonObject a = b.agent(r);
        JsonObject t;
        try {
            t = task(r.need("job_id"));
        } catch (Fail gone) {
            return reply(501, gone.getMessage(), gone.data);
        }
        int status = Integer.parseInt(r.need("job_status"));
        if (offeredTo(a, t)) {
            if (!t.has("freelance") && secondsLeft(t) == 0) throw new Fail(201, "This offer has expired");
            for (JsonObject each : related(t)) {
                if (!offeredTo(a, each)) continue;
                if (status == 7) {
                    each.addProperty("fleet_id", fleetId(a));
                    each.addProperty("job_status", 7);
                    history(each, "state_changed", "Accepted", r);
                } else if (status == 8) {
                    list(each, "declined_by").add(fleetId(a));
                } else {
                    throw new Fail(201, "Accept the task first");
                }
            }
            return ok(status == 7 ? "Task accepted" : "Task declined", null);
        }
        if (!assignedTo(a, t)) return reply(501, "This task is no longer assigned to you", object("remove_job", 1, "job_id", str(t, "job_id")));
        if (status == 2 && num(t, "job_type", 0) == 1) {
            for (JsonObject each : related(t)) {
                if (num(each, "job_type", 0) == 0 && num(each, "job_status", 0) != 2) {
                    return reply(410, "The pickup of this task is not completed yet", object("job_id", Long.parseLong(str(each, "job_id"))));
                }
            }
        }
        t.addProperty("job_status", status);
        String reason = r.s("reason") == null ? "" : r.s("reason");
        history(t, "state_changed", "Status changed to " + status + (reason.isEmpty() ? "" : ": " + reason), r);
        kept(a, t, status, Backend.now(), Long.MAX_VALUE);
        return ok("Status updated", status == 2 ? report(t) : object("job_id", str(t, "job_id"), "job_status", status));
    }

    /**
     * A status's bookkeeping at its time (the server's, or the app's for a status kept offline); at (epoch ms) bounds
     * the points of the path that came before it (a synced status's path was uploaded before the sync).
     */
    private static void kept(JsonObject a, JsonObject t, int status, String time, long at) {
        if (status == 2) t.addProperty("completed_datetime", time);
        if (status == 1) { // the time and the agent's last uploaded position at or before the start
            t.addProperty("started_datetime", time);
            JsonArray path = list(a, "path");
            int start = 0;
            for (int i = 0; i < path.size(); i++) {
                if (!path.get(i).getAsJsonObject().has("tm_stmp") || path.get(i).getAsJsonObject().get("tm_stmp").getAsLong() <= at) start = i;
            }
            t.addProperty("path_start", start);
        }
        if (status == 2 && t.has("path_start")) measure(t, list(a, "path"));
    }

    /**
     * The summary's distance and duration of a task started in this run: the distance along the path the app uploaded
     * from the agent's position at the start to the completion (it sends its path before each status change), the
     * duration from the start to the completion at the times kept for them. A task started before the run keeps its seeded values.
     */
    private static void measure(JsonObject t, JsonArray path) {
        double metres = 0;
        for (int i = num(t, "path_start", 0) + 1; i < path.size(); i++) {
            JsonObject p = path.get(i - 1).getAsJsonObject(), q = path.get(i).getAsJsonObject();
            metres += Maps.metres(dbl(p, "lat"), dbl(p, "lng"), dbl(q, "lat"), dbl(q, "lng"));
        }
        long minutes = java.time.Duration.between(LocalDateTime.parse(str(t, "started_datetime"), Backend.DATE_TIME),
                LocalDateTime.parse(str(t, "completed_datetime"), Backend.DATE_TIME)).toMinutes();
        if (!t.has("earning")) t.add("earning", new JsonObject());
        earning(t).addProperty("total_distance", String.format(Locale.ENGLISH, "%.1f km", metres / 1000));
        earning(t).addProperty("total_duration", minutes + " min");
    }

    // Task details

    /** What an entry holds: an image URL, an uploaded file (its URL), or text. */
    private String text(Req r) {
        if (r.s("image") != null) return r.s("image");
        return r.p.values().stream().filter(v -> v != null && v.startsWith(b.url() + "files/")).findFirst()
                .orElse(r.s("text") == null ? "" : r.s("text"));
    }

    private JsonObject addHistory(Req r, String type, String description) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        JsonObject h = history(t, type, description, r);
        if (r.s("extra_fields") != null) h.addProperty("extra_fields", r.s("extra_fields"));
        JsonObject out = ok("Added", object("insertedID", str(h, "id")));
        if (r.s("app_id") != null) out.add("appId", array(new JsonPrimitive(r.s("app_id"))));
        return out;
    }

    private JsonObject historyEntry(JsonObject t, String id) {
        for (JsonElement h : list(t, "task_history")) {
            if (str(h.getAsJsonObject(), "id").equals(id)) return h.getAsJsonObject();
        }
        throw new Fail(201, "No such entry: " + id);
    }

    private JsonObject updateTaskDetail(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        if (r.s("id") == null) return addHistory(r, r.need("type"), text(r));
        JsonObject h = historyEntry(t, r.s("id"));
        if (r.s("type") != null) h.addProperty("type", r.s("type"));
        h.addProperty("description", text(r));
        return ok("Updated", object("insertedID", str(h, "id")));
    }

    private JsonObject deleteTaskDetail(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        list(t, "task_history").remove(historyEntry(t, r.need("id")));
        return ok("Deleted", null);
    }

    /** The field named by custom_field_label, or by child_label/item_label inside a conditional field. */
    static JsonObject field(JsonObject t, String label, String child, String item) {
        JsonObject fields = t.has("fields") && t.get("fields").isJsonObject() ? t.getAsJsonObject("fields") : new JsonObject();
        for (JsonElement e : list(fields, "custom_field")) {
            JsonObject f = e.getAsJsonObject();
            if (!str(f, "label").equals(label)) continue;
            if (item == null || item.isEmpty()) return f;
            for (JsonElement c : list(f, "childItemList")) {
                JsonObject ci = c.getAsJsonObject();
                if (child != null && !child.equals(str(ci, "label"))) continue;
                for (JsonElement i : list(ci, "items")) {
                    if (str(i.getAsJsonObject(), "label").equals(item)) return i.getAsJsonObject();
                }
            }
        }
        throw new Fail(201, "The task has no field " + label);
    }

    private JsonObject updateCustomFields(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        setField(t, r.body.size() > 0 ? r.body : Backend.GSON.toJsonTree(r.p).getAsJsonObject(), r);
        JsonObject out = ok("Updated", object("insertedID", b.newId()));
        if (r.s("app_id") != null) out.add("appId", r.json("app_id").isJsonArray() ? r.json("app_id") : array(new JsonPrimitive(r.s("app_id"))));
        return out;
    }

    /** One field update as the app sends it: data, or custom_url (images, documents), custom_signature, or status "delete". */
    private void setField(JsonObject t, JsonObject u, Req r) {
        String label = str(u, "custom_field_label");
        JsonElement data = u.get("data");
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("item_label")) {
            // A field two levels down: its own labels travel inside data.
            JsonObject inner = data.getAsJsonObject();
            field(t, label, str(u, "child_label"), str(u, "item_label")).add("fleet_data", inner.get("data"));
            return;
        }
        JsonObject f = field(t, label, str(u, "child_label"), str(u, "item_label"));
        JsonElement value = data;
        if (u.has("custom_signature")) value = u.get("custom_signature");
        String file = r.p.values().stream().filter(v -> v != null && v.startsWith(b.url() + "files/")).findFirst().orElse(null);
        boolean delete = "delete".equals(str(u, "status"));
        if (delete || u.has("custom_url") || file != null && !u.has("custom_signature")) {
            // Images and documents: fleet_data holds the JSON list of their URLs; a delete names one URL in data.
            JsonArray urls = str(f, "fleet_data").startsWith("[") ? com.google.gson.JsonParser.parseString(str(f, "fleet_data")).getAsJsonArray() : new JsonArray();
            JsonElement sent = u.has("custom_url") ? u.get("custom_url") : file != null ? new JsonPrimitive(file) : data;
            if (delete) urls.remove(sent);
            else if (sent.isJsonArray()) urls.addAll(sent.getAsJsonArray());
            else urls.add(sent);
            value = new JsonPrimitive(urls.size() == 0 ? "" : urls.toString());
        }
        if (value == null) throw new Fail(100, "Parameter missing: data");
        f.add("fleet_data", value.isJsonPrimitive() || value.isJsonNull() ? value : new JsonPrimitive(value.toString()));
        if ((u.has("caption") || u.has("captions")) && !delete) {
            // The app reads captions back as {image_url, caption_data}: each caption sent goes with the image sent at its place
            // (added to the field's captions, as the images are).
            JsonElement sent = u.has("custom_url") ? u.get("custom_url") : file != null ? new JsonPrimitive(file) : JsonNull.INSTANCE;
            JsonElement said = u.has("caption") ? u.get("caption") : u.get("captions");
            JsonArray images = sent.isJsonArray() ? sent.getAsJsonArray() : array(sent);
            JsonArray texts = said.isJsonArray() ? said.getAsJsonArray() : array(said);
            JsonArray captions = f.has("caption") && f.get("caption").isJsonArray() ? f.getAsJsonArray("caption") : new JsonArray();
            for (int i = 0; i < Math.min(images.size(), texts.size()); i++) captions.add(object("image_url", images.get(i), "caption_data", texts.get(i)));
            f.add("caption", captions);
        }
    }

    private JsonObject updateTableFields(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        JsonObject f = field(t, r.need("custom_field_label"), null, null);
        // The app sends the table's body rows, or one cell's value (row, col); fleet_data holds the whole table ({head, body}), as the app reads it.
        JsonObject table = com.google.gson.JsonParser.parseString(str(f, "fleet_data").isEmpty() ? str(f, "data") : str(f, "fleet_data")).getAsJsonObject();
        if (r.s("row") == null) table.add("body", com.google.gson.JsonParser.parseString(r.need("data")));
        else table.getAsJsonArray("body").get(r.i("row", 0)).getAsJsonArray().get(r.i("col", 0)).getAsJsonObject().addProperty("val", r.need("data"));
        f.addProperty("fleet_data", table.toString());
        return ok("Updated", null);
    }

    /** Work done offline, sent in one go: status changes, custom fields, table cells, notes and barcodes. */
    private JsonObject updateOfflineData(Req r) {
        JsonObject a = b.agent(r);
        JsonObject t = mine(a, r.need("job_id"));
        JsonObject data = r.json("data").getAsJsonObject();
        for (JsonElement s : list(data, "statuses")) {
            JsonObject st = s.getAsJsonObject();
            t.addProperty("job_status", num(st, "job_status", 0));
            history(t, "state_changed", "Status changed to " + str(st, "job_status") + (str(st, "reason").isEmpty() ? "" : ": " + str(st, "reason")), r);
            java.time.Instant at = java.time.Instant.parse(str(st, "utc_timestamp"));
            kept(a, t, num(st, "job_status", 0), at.atZone(java.time.ZoneId.systemDefault()).format(Backend.DATE_TIME), at.toEpochMilli());
        }
        for (JsonElement f : list(data, "custom_field")) setField(t, f.getAsJsonObject(), new Req());
        for (JsonElement e : list(data, "tb_custom_field")) {
            // Each entry as update_table_fields takes it: a whole table (no row) or one cell.
            Req table = new Req();
            table.p.put("access_token", r.s("access_token"));
            table.p.put("job_id", str(t, "job_id"));
            for (String key : new String[]{"custom_field_label", "data", "row", "col"}) {
                if (!str(e.getAsJsonObject(), key).isEmpty()) table.p.put(key, str(e.getAsJsonObject(), key));
            }
            updateTableFields(table);
        }
        for (String kind : new String[]{"notes", "barcode"}) {
            for (JsonElement n : list(data, kind)) {
                // As the online handlers take them: added (no id), updated or deleted (the entry's id).
                JsonObject e = n.getAsJsonObject();
                String type = str(e, "type"), id = str(e, "id");
                if (id.isEmpty()) history(t, type, str(e, "data"), r);
                else if (type.endsWith("_deleted")) list(t, "task_history").remove(historyEntry(t, id));
                else {
                    JsonObject h = historyEntry(t, id);
                    h.addProperty("type", type);
                    h.addProperty("description", str(e, "data"));
                }
            }
        }
        return ok("Synced", object("job_id", str(t, "job_id")));
    }

    private JsonObject createTask(Req r) {
        JsonObject a = b.agent(r);
        boolean open = r.i("auto_assign", 0) == 1;
        String relation = "R" + b.newId();
        JsonArray ids = new JsonArray();
        String[][] kinds = {{"pickups", "0"}, {"deliveries", "1"}, {"appointments", r.i("layout_type", 0) == 2 ? "2" : "3"}};
        for (String[] kind : kinds) {
            JsonElement sent = r.json(kind[0]);
            if (!sent.isJsonArray()) continue;
            for (JsonElement e : sent.getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                String start = str(s, s.has("start_time") ? "start_time" : "time");
                String end = s.has("end_time") ? str(s, "end_time") : start;
                JsonObject t = withDefaults(object("job_id", b.newId(), "job_type", Integer.parseInt(kind[1]), "job_status", open ? 6 : 0,
                        "pickup_delivery_relationship", relation, "job_address", str(s, "address"),
                        "job_latitude", str(s, "latitude"), "job_longitude", str(s, "longitude"),
                        "customer_username", str(s, "name"), "customer_phone", str(s, "phone"), "customer_email", str(s, "email"),
                        "job_description", str(s, "description"), "job_pickup_datetime", start, "job_delivery_datetime", end,
                        "fields", object("custom_field", templateFields(str(s, "template_name")))));
                if (open) t.add("offered_to", array(new JsonPrimitive(fleetId(a))));
                else t.addProperty("fleet_id", fleetId(a));
                b.state.getAsJsonArray("tasks").add(t);
                ids.add(t.get("job_id"));
            }
        }
        if (ids.size() == 0) throw new Fail(100, "Parameter missing: pickups, deliveries or appointments");
        return ok("Task created", ids);
    }

    private JsonArray templateFields(String name) {
        for (JsonElement t : b.state.getAsJsonArray("templates")) {
            if (str(t.getAsJsonObject(), "name").equals(name)) return t.getAsJsonObject().getAsJsonArray("fields").deepCopy();
        }
        return new JsonArray();
    }

    private JsonObject editTask(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        // Sent name = task member; a pickup's contact comes under job_pickup_* names, the others' under customer_*.
        for (String pair : ("job_pickup_address=job_address customer_address=job_address job_pickup_phone=customer_phone "
                + "customer_phone=customer_phone job_pickup_email=customer_email customer_email=customer_email "
                + "job_pickup_name=customer_username customer_username=customer_username job_pickup_latitude=job_latitude "
                + "latitude=job_latitude job_pickup_longitude=job_longitude longitude=job_longitude "
                + "job_pickup_datetime=job_pickup_datetime job_delivery_datetime=job_delivery_datetime "
                + "job_description=job_description order_id=order_id barcode=barcode tags=tags").split(" ")) {
            String[] n = pair.split("=");
            if (r.s(n[0]) != null) t.addProperty(n[1], r.s(n[0]));
        }
        // The fields come as meta_data's items whenever the agent may update them, and as fleet_data too after a sub-task editor.
        JsonElement fields = r.json("fleet_data"), meta = r.json("meta_data");
        if (!fields.isJsonArray() && meta.isJsonObject()) fields = list(meta.getAsJsonObject(), "items");
        if (fields.isJsonArray()) {
            for (JsonElement e : fields.getAsJsonArray()) {
                JsonObject sent = e.getAsJsonObject();
                JsonObject f = field(t, str(sent, "label"), null, null);
                if (sent.has("fleet_data")) f.add("fleet_data", sent.get("fleet_data"));
            }
        }
        return ok("Task updated", null);
    }

    private JsonObject invoice(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        StringBuilder html = new StringBuilder("<html><body><h3>Invoice for task " + str(t, "job_id") + "</h3><table>");
        double total = 0;
        for (JsonElement e : list(earning(t), "customer_formula_fields")) {
            JsonObject f = e.getAsJsonObject();
            html.append("<tr><td>").append(str(f, "display_name")).append("</td><td>").append(str(f, "sum")).append("</td></tr>");
            total += dbl(f, "sum");
        }
        html.append("<tr><th>Total</th><th>").append(total).append("</th></tr></table></body></html>");
        t.getAsJsonObject("fields").add("extras", object("invoice_html", html.toString(), "invoice", String.valueOf(total)));
        return ok(t.getAsJsonObject("fields").get("extras"));
    }

    private String exportFile(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        StringBuilder text = new StringBuilder("Task " + str(t, "job_id") + "\n");
        for (String key : new String[]{"order_id", "job_address", "customer_username", "job_description", "barcode", "job_status"}) {
            text.append(key).append(": ").append(str(t, key)).append('\n');
        }
        return b.saveFile("task-" + str(t, "job_id") + ".pdf", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The task's barcodes: its own and those added to its history (deleted ones leave the history). */
    private String barcodeFile(Req r) {
        JsonObject t = mine(b.agent(r), r.need("job_id"));
        StringBuilder text = new StringBuilder("Barcodes of task " + str(t, "job_id") + "\n" + (str(t, "barcode").isEmpty() ? "" : str(t, "barcode") + "\n"));
        for (JsonElement h : list(t, "task_history")) {
            if (str(h.getAsJsonObject(), "type").matches("barcode_(added|updated)")) text.append(str(h.getAsJsonObject(), "description")).append('\n');
        }
        return b.saveFile("barcodes-" + str(t, "job_id") + ".pdf", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject updateLocation(Req r) {
        JsonObject a = b.agent(r);
        JsonElement points = r.json("location");
        if (!points.isJsonArray()) throw new Fail(100, "Parameter missing: location");
        for (JsonElement p : points.getAsJsonArray()) {
            list(a, "path").add(p);
            fleet(a).add("latitude", p.getAsJsonObject().get("lat"));
            fleet(a).add("longitude", p.getAsJsonObject().get("lng"));
        }
        return ok("Location updated", object("points", list(a, "path").size()));
    }

    // Money

    static JsonObject earning(JsonObject t) {
        return t.has("earning") ? t.getAsJsonObject("earning") : new JsonObject();
    }

    static double total(JsonObject t) {
        double sum = 0;
        for (JsonElement f : list(earning(t), "formula_fields")) sum += dbl(f.getAsJsonObject(), "sum");
        return cents(sum);
    }

    /** A sum of money rounded to cents, as it is sent (doubles add up to 24.799999999999997). */
    static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** A stand-in time (yyyy-MM-dd HH:mm:ss, local) as the app reads server times: ISO, in UTC. */
    static String utc(String local) {
        return LocalDateTime.parse(local, Backend.DATE_TIME).atZone(java.time.ZoneId.systemDefault()).withZoneSameInstant(java.time.ZoneOffset.UTC)
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
    }

    static JsonObject report(JsonObject t) {
        JsonObject e = earning(t);
        return object("job_id", str(t, "job_id"), "total", total(t), "total_distance", str(e, "total_distance"),
                "total_duration", str(e, "total_duration"), "formula_fields", list(e, "formula_fields"),
                "customer_formula_fields", list(e, "customer_formula_fields"));
    }

    /** Completed tasks of the agent, by the day they were completed. */
    List<JsonObject> completed(JsonObject a, LocalDate from, LocalDate to) {
        return tasks(t -> assignedTo(a, t) && num(t, "job_status", 0) == 2 && !date(done(t)).isBefore(from) && !date(done(t)).isAfter(to));
    }

    static String done(JsonObject t) {
        return t.has("completed_datetime") ? str(t, "completed_datetime") : time(t);
    }

    private JsonObject weeklyReport(Req r) {
        JsonObject a = b.agent(r);
        LocalDate start = date(r.need("start_date"));
        int days = r.i("num_of_days", 7);
        JsonArray week = new JsonArray();
        double weekTotal = 0;
        for (int i = 0; i < days; i++) {
            LocalDate d = start.plusDays(i);
            double sum = 0;
            for (JsonObject t : completed(a, d, d)) sum += total(t);
            weekTotal += sum;
            week.add(object("day", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "date", String.valueOf(d.getDayOfMonth()),
                    "total", cents(sum), "hourly_earnings_data", hourly(a, d, d), "agent_meals_data", meals(a, d, d)));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject t : completed(a, start, start.plusDays(days - 1))) {
            JsonObject e = earning(t);
            // The row's type by name and its time as HH:mm, as EarningAdapter shows them ("10:30 - Pickup  Completed").
            rows.add(object("job_id", str(t, "job_id"), "job_type", new String[]{"Pickup", "Delivery", "Mobile workforce", "Appointment"}[num(t, "job_type", 0)],
                    "job_status", 2, "order_id", str(t, "order_id"), "date", done(t).substring(0, 10), "time", done(t).substring(11, 16), "total", total(t),
                    "distance", str(e, "total_distance"), "duration", str(e, "total_duration"),
                    "pickup_delivery_relationship", str(t, "pickup_delivery_relationship")));
        }
        // A page of ten task groups from the offset; the next page's offset, or -1 after the last page.
        List<JsonElement> groups = new ArrayList<>();
        grouped(rows).forEach(groups::add);
        int from = Math.min(groups.size(), Math.max(0, r.i("offset", 0))), to = Math.min(groups.size(), from + 10);
        return ok(object("week_total", String.valueOf(cents(weekTotal)), "offset", to < groups.size() ? to : -1, "week_report", week,
                "week_tasks", array(groups.subList(from, to)), "week_hourly_earnings", hourly(a, start, start.plusDays(days - 1)),
                "week_agent_meals", meals(a, start, start.plusDays(days - 1))));
    }

    /** The agent's seeded duty shifts ("hourly": date, minutes, earnings) of the days from..to, summed. */
    private static JsonObject hourly(JsonObject a, LocalDate from, LocalDate to) {
        int minutes = 0;
        double earnings = 0;
        for (JsonObject e : dated(a, "hourly", "date", from, to)) {
            minutes += num(e, "minutes", 0);
            earnings += dbl(e, "earnings");
        }
        return object("onDutyTime", minutes / 60 + "h " + minutes % 60 + "m", "earnings", cents(earnings));
    }

    /** The agent's seeded meals ("meals": date, mealsEaten, amount) of the days from..to, summed. */
    private static JsonObject meals(JsonObject a, LocalDate from, LocalDate to) {
        int eaten = 0;
        double amount = 0;
        for (JsonObject e : dated(a, "meals", "date", from, to)) {
            eaten += num(e, "mealsEaten", 0);
            amount += dbl(e, "amount");
        }
        return object("mealsEaten", eaten, "amount", cents(amount));
    }

    /** The entries of the agent's seeded list [key] whose [dateField] falls in from..to. */
    private static List<JsonObject> dated(JsonObject a, String key, String dateField, LocalDate from, LocalDate to) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list(a, key)) {
            LocalDate d = date(str(e.getAsJsonObject(), dateField));
            if (!d.isBefore(from) && !d.isAfter(to)) rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    /** Balances are the sums of the seeded transactions plus the earnings of completed tasks (wallet 1). */
    private JsonObject wallet(Req r) {
        JsonObject a = b.agent(r);
        JsonArray balances = list(a, "wallet").deepCopy();
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : list(a, "transactions")) all.add(e.getAsJsonObject());
        for (JsonObject t : completed(a, LocalDate.MIN, LocalDate.MAX)) {
            all.add(object("referenceId", "JOB-" + str(t, "job_id"), "walletType", 1, "transactionType", 2, "amount", total(t),
                    "description", "Earning for task " + str(t, "job_id"), "remarks", "", "creationDatetime", utc(done(t))));
        }
        for (JsonElement w : balances) {
            JsonObject wallet = w.getAsJsonObject();
            double sum = 0;
            for (JsonObject tx : all) {
                if (num(tx, "walletType", 1) == num(wallet, "walletType", 1)) sum += (num(tx, "transactionType", 2) == 1 ? -1 : 1) * dbl(tx, "amount");
            }
            wallet.addProperty("walletBalance", Math.round(sum * 100) / 100.0);
        }
        LocalDate from = r.s("starting_date") == null ? LocalDate.MIN : date(r.s("starting_date"));
        LocalDate to = r.s("ending_date") == null ? LocalDate.MAX : date(r.s("ending_date"));
        JsonArray history = new JsonArray();
        all.sort((x, y) -> str(y, "creationDatetime").compareTo(str(x, "creationDatetime")));
        for (JsonObject tx : all) {
            LocalDate d = date(str(tx, "creationDatetime"));
            if (d.isBefore(from) || d.isAfter(to)) continue;
            if (r.s("wallet_type") != null && num(tx, "walletType", 1) != r.i("wallet_type", 0)) continue;
            if (r.s("transaction_type") != null && num(tx, "transactionType", 2) != r.i("transaction_type", 0)) continue;
            if (r.s("reference_id") != null && !str(tx, "referenceId").toLowerCase().contains(r.s("reference_id").toLowerCase())) continue;
            if (history.size() < r.i("limit", Integer.MAX_VALUE)) history.add(tx);
        }
        JsonObject out = ok(object("walletBalance", balances, "transactionHistory", history));
        out.add("walletBalance", balances);
        out.add("transactionHistory", history);
        return out;
    }

    private JsonObject capacity(Req r) {
        JsonObject a = b.agent(r);
        int total = num(a.has("capacity") ? a.getAsJsonObject("capacity") : new JsonObject(), "totalCapacity", 0);
        long open = tasks(t -> assignedTo(a, t) && date(time(t)).equals(Backend.today()) && num(t, "job_status", 0) != 2
                && num(t, "job_status", 0) != 3 && num(t, "job_status", 0) != 9).size();
        return ok(array(object("totalCapacity", total, "availableCapacity", Math.max(0, total - open))));
    }

    /** The plan pays for [done] tasks the highest bulk target reached plus a per-task amount from startFromTask on. */
    private static double[] paid(JsonObject plan, int done) {
        double bulk = 0;
        for (JsonElement e : list(plan, "bulkTaskTarget")) {
            if (done >= num(e.getAsJsonObject(), "targetTask", Integer.MAX_VALUE)) bulk = dbl(e.getAsJsonObject(), "incentive");
        }
        JsonObject perTask = plan.has("pertaskTarget") ? plan.getAsJsonObject("pertaskTarget") : new JsonObject();
        return new double[]{bulk, Math.max(0, done - num(perTask, "startFromTask", 1) + 1) * dbl(perTask, "incentive")};
    }

    private JsonObject incentives(Req r) {
        JsonObject a = b.agent(r);
        JsonObject plan = a.has("incentive_plan") ? a.getAsJsonObject("incentive_plan") : new JsonObject();
        LocalDate from = date(r.need("start_date")), to = date(r.need("end_date"));
        int done = completed(a, from, to).size();
        double[] paid = paid(plan, done);
        JsonArray days = new JsonArray();
        int before = 0; // the range's tasks finished before the day
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            // A day earns what its tasks add to the range's pay (in whole units, as the app reads a day's incentives).
            int n = completed(a, d, d).size();
            double[] upTo = paid(plan, before + n), earlier = paid(plan, before);
            before += n;
            days.add(object("creationDatetime", d + "T00:00:00.000Z", "taskCompletedToday", n, "incentives", Math.round(upTo[0] + upTo[1]) - Math.round(earlier[0] + earlier[1])));
        }
        return ok(array(object("amount", paid[0], "perTaskAmount", paid[1], "completedTasks", done, "currency", str(plan, "currency"),
                "planInfo", plan, "weeklyReport", days)));
    }

    private double tagIncentive(JsonObject a, LocalDate day) {
        JsonObject plan = a.has("tag_plan") ? a.getAsJsonObject("tag_plan") : new JsonObject();
        // Only tasks carrying one of the plan's tags (a task's tags: comma-separated names) earn it.
        return completed(a, day, day).stream().filter(t -> java.util.Arrays.stream(str(t, "tags").split(","))
                .anyMatch(tag -> list(plan, "tags").contains(new JsonPrimitive(tag.trim())))).count() * dbl(plan, "per_task");
    }

    private JsonObject todayTagIncentive(Req r) {
        double amount = tagIncentive(b.agent(r), Backend.today());
        JsonObject out = ok(object("incentives", amount));
        out.addProperty("incentives", amount);
        return out;
    }

    private JsonObject tagIncentiveHistory(Req r) {
        JsonObject a = b.agent(r);
        JsonArray rows = new JsonArray();
        for (LocalDate d = date(r.need("start_date")); !d.isAfter(date(r.need("end_date"))); d = d.plusDays(1)) {
            double amount = tagIncentive(a, d);
            if (amount > 0) rows.add(object("incentives_amount", amount, "fleet_id", str(a, "fleet_id"),
                    "username", str(fleet(a), "username"), "plan_name", str(a.getAsJsonObject("tag_plan"), "plan_name"), "date", d.toString()));
        }
        return ok(object("count", rows.size(), "data", rows));
    }

    /** Type 0: the agent's own tasks; any other type: every task in the range. */
    private JsonObject heatMap(Req r) {
        JsonObject a = b.agent(r);
        LocalDate from = date(r.need("start_date")), to = date(r.need("end_date"));
        JsonArray points = new JsonArray();
        for (JsonObject t : tasks(t -> (r.i("heatMap_type", 0) != 0 || assignedTo(a, t)) && !date(time(t)).isBefore(from) && !date(time(t)).isAfter(to))) {
            points.add(object("job_latitude", str(t, "job_latitude"), "job_longitude", str(t, "job_longitude")));
        }
        return ok(points);
    }

    private JsonObject registerPayout(Req r) {
        JsonObject a = b.agent(r);
        JsonObject p = object("transferMode", r.i("transferMode", 0));
        for (String key : new String[]{"beneficiaryName", "beneficiaryPhoneNo", "beneficiaryAccount", "beneficiaryIFSC", "beneficiaryEmail", "beneficiaryVPA"}) {
            p.addProperty(key, r.s(key) == null ? "" : r.s(key));
        }
        a.add("payout", p);
        return ok("Payout method saved", p);
    }

    private JsonObject payoutHistory(Req r) {
        JsonObject a = b.agent(r);
        LocalDate from = r.s("starting_datetime") == null ? LocalDate.MIN : date(r.s("starting_datetime"));
        LocalDate to = r.s("ending_datetime") == null ? LocalDate.MAX : date(r.s("ending_datetime"));
        List<JsonObject> rows = dated(a, "payout_history", "creationDatetime", from, to);
        return ok(object("transactionHistory", page(rows, r), "totalCount", rows.size()));
    }

    private JsonObject transferHistory(Req r) {
        List<JsonElement> rows = new ArrayList<>();
        list(b.agent(r), "stripe_transfers").forEach(rows::add);
        return ok(object("transfer_history", page(rows, r), "total_count", rows.size()));
    }

    private static JsonArray page(List<? extends JsonElement> rows, Req r) {
        int from = Math.min(rows.size(), r.i("offset", 0));
        return array(rows.subList(from, Math.min(rows.size(), from + r.i("limit", rows.size()))));
    }

    // Availability: 96 quarter-hour slots a day; 0 available, 1 unavailable, 2 busy (a task). A day's dateTime
    // is ISO, as EditScheduleActivity and RepeatAvailabilityDialog read it; copy_to dates come as local_date_time.

    private int[] slots(JsonObject a, LocalDate d) {
        JsonObject plan = a.has("availability") ? a.getAsJsonObject("availability") : new JsonObject();
        JsonArray weekdays = list(plan, "weekdays");
        int[] s = new int[96];
        java.util.Arrays.fill(s, weekdays.size() == 7 ? weekdays.get(d.getDayOfWeek().getValue() - 1).getAsInt() : 0);
        JsonObject changes = plan.has("changes") ? plan.getAsJsonObject("changes") : new JsonObject();
        for (String key : new String[]{"every-" + d.getDayOfWeek(), d.toString()}) {
            if (changes.has(key)) changes.getAsJsonObject(key).entrySet().forEach(e -> s[Integer.parseInt(e.getKey())] = e.getValue().getAsInt());
        }
        for (JsonObject t : tasks(t -> assignedTo(a, t) && num(t, "job_status", 0) != 2 && num(t, "job_status", 0) != 3 && num(t, "job_status", 0) != 9)) {
            LocalDateTime start = LocalDateTime.parse(str(t, "job_pickup_datetime"), Backend.DATE_TIME);
            LocalDateTime end = LocalDateTime.parse(str(t, "job_delivery_datetime"), Backend.DATE_TIME);
            for (int i = 0; i < 96; i++) {
                LocalDateTime slot = d.atStartOfDay().plusMinutes(15L * i);
                if (slot.plusMinutes(15).isAfter(start) && slot.isBefore(end)) s[i] = 2;
            }
        }
        return s;
    }

    private JsonObject day(JsonObject a, LocalDate d) {
        int[] s = slots(a, d);
        JsonArray list = new JsonArray();
        boolean blocked = true;
        for (int i = 0; i < 96; i++) {
            list.add(object("slotTimming", String.format("%02d:%02d", i / 4, i % 4 * 15), "availableStatus", s[i]));
            if (s[i] == 0) blocked = false;
        }
        return object("dateTime", d + "T00:00:00.000Z", "isDayBlocked", blocked ? 1 : 0, "isEdit", true, "isView", true, "slots", list);
    }

    private JsonObject weekAvailability(Req r) {
        JsonObject a = b.agent(r);
        LocalDate first = date(r.need("local_date_time"));
        JsonArray days = new JsonArray();
        for (int i = 0; i < num(fleet(a), "availability_days_limit", 7); i++) days.add(day(a, first.plusDays(i)));
        return ok(object("days", days, "editStatus", 1));
    }

    /** Busy slots stay busy; the change applies to the day, the copy_to dates, and every week when asked. */
    private JsonObject setDayAvailability(Req r) {
        JsonObject a = b.agent(r);
        LocalDate d = date(r.need("local_date_time"));
        JsonObject plan = a.has("availability") ? a.getAsJsonObject("availability") : new JsonObject();
        a.add("availability", plan);
        JsonObject changes = plan.has("changes") ? plan.getAsJsonObject("changes") : new JsonObject();
        plan.add("changes", changes);
        List<LocalDate> dates = new ArrayList<>(List.of(d));
        JsonElement copy = r.json("copy_to_date_json");
        if (copy.isJsonArray()) copy.getAsJsonArray().forEach(e -> dates.add(date(e.isJsonObject() ? str(e.getAsJsonObject(), "local_date_time") : e.getAsString())));
        for (LocalDate day : dates) {
            int[] now = slots(a, day);
            String key = r.i("every_week_status", 0) == 1 ? "every-" + day.getDayOfWeek() : day.toString();
            JsonObject change = changes.has(key) ? changes.getAsJsonObject(key) : new JsonObject();
            for (JsonElement e : r.json("calendar_information_json").getAsJsonArray()) {
                JsonObject slot = e.getAsJsonObject();
                String[] hm = str(slot, "slot_timming").split(":");
                int i = Integer.parseInt(hm[0].trim()) * 4 + Integer.parseInt(hm[1].trim().substring(0, 2)) / 15;
                if (now[i] != 2) change.addProperty(String.valueOf(i), num(slot, "available_status", 0) == 1 ? 1 : 0);
            }
            changes.add(key, change);
            if (!key.equals(day.toString())) changes.remove(day.toString());
        }
        return ok("Availability saved", day(a, d));
    }
}
