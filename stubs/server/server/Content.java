// Stand-in for the content API, with its data under stubs/data; see the class comment.
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the content API on the API host, with its data from stubs/data (users.json and one
 * file per organisation, media/ for the files). Every path but /media/ needs a valid bearer token
 * (checked by StubServer: 401 without); an organisation the user is not in gives 403, an unknown
 * or withdrawn procedure 404. {org} is an organisation id, {p} a procedure id.
 * <pre>
 * GET  /account-service/v2/users/logged-in                  {sub, email, first_name, last_name, orgs:[{id, name, roles:[{name}]}]}
 * GET  /entitlement/products/expert-capture/accounts/{org}  [{product, accountId, attributes:[{key, value}]}]
 * GET  /ExperienceService/{org}/id-resolution/resolutions?key=urn:vuforia:nokey   {resolutions:[{title, value}]}
 * HEAD/GET /ExperienceService/{org}/experiences/{p}/experience.json   the experience, with ETag, Last-Modified, 304
 * HEAD/GET /ExperienceService/{org}/experiences/{p}/procedure         the procedure document
 * HEAD/GET /ExperienceService/{org}/experiences/{p}/procedure/offline {procedure, metadata:{stepCount}, resourceMap}
 * HEAD/GET /ExperienceService/{org}/experiences/{p}/{file}            302 to a signed /media/{org}/{p}/{file}?sig= link,
 *                                                                       which needs no token (as a video player sends none)
 * POST /ExperienceService/{org}/cms/projects/_default/published/stalecheck      {items:[{url, status: ok|stale|unavailable}]}
 * POST /ExperienceService/{org}/cms/projects/_default/published/get-properties  {items:[{status, url, title, thumbnail, id, totalsteps}]}
 * GET|POST /mystuff/{org}/bookmarks, GET ?url=, DELETE /mystuff/{org}/bookmarks/{id}     favourites of the user in {org}
 * GET|POST|DELETE /mystuff/{org}/lastvisited                                             recents of the user in {org}
 * </pre>
 * The procedure document, read by the engine and not by the app's Java, has one field per
 * argument of the sxsl constructors, named after it; relative URIs resolve against the
 * document's URL, which is beside the media both online and in the offline copy:
 * <pre>
 * Procedure {procedureUri, title, versionDisplayName, lastModifiedDate (ISO 8601, UTC, ms),
 *            previewUri, serialNumberRequired, steps:[Step]}
 * Step      {index (from 0), id, introduction, actions:[Action], contextIds:[String], hasARContext,
 *            acknowledgementType: "Confirmation" | "PassFail" | null}
 * Action    {type: "AssetCarousel" | "VisualInspection", instructions, references:[Asset]}
 * Asset     {resources:[Resource], thumbnail}
 * Resource  {uri, resourceType: "Image" | "Video", mimeType}
 * </pre>
 * The data holds all but procedureUri (the document's own URL); lastModifiedDate is the
 * procedure's Last-Modified, which markChanged moves on. changeAsset publishes a procedure again
 * with another file in place of one of its files (until reset).
 */
final class Content {

    static final String EXPERIENCE_CONTENT_TYPE = "application/vnd.ptc.experience+json";
    private static final String PRODUCT = "expert-capture";
    private static final String RESOLUTION_KEY = "urn:vuforia:nokey";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    private final Path mediaDir;
    private final List<Map<String, Object>> users;
    private final Map<String, Org> orgs = new LinkedHashMap<>();

    private final Map<String, List<Map<String, Object>>> favourites = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> recents = new HashMap<>();
    private int nextMyStuffId;

    @SuppressWarnings("unchecked")
    Content(Path dataDir) throws IOException {
        mediaDir = dataDir.resolve("media");
        users = (List<Map<String, Object>>) Json.parseObject(Files.readString(dataDir.resolve("users.json"))).get("users");
        int number = 0;
        for (Map<String, Object> user : users) {
            for (Map<String, Object> membership : (List<Map<String, Object>>) user.get("orgs")) {
                String id = (String) membership.get("id");
                if (orgs.containsKey(id))
                    continue;
                Map<String, Object> o = Json.parseObject(Files.readString(dataDir.resolve(id + ".json")));
                Org org = new Org(id, (String) o.get("name"), o.get("entitlements"));
                for (Map<String, Object> p : (List<Map<String, Object>>) o.get("procedures"))
                    org.procedures.put((String) p.get("id"), new Procedure(org, p, ++number));
                orgs.put(id, org);
            }
        }
        reset();
    }

    synchronized void reset() {
        favourites.clear();
        recents.clear();
        nextMyStuffId = 1;
        for (Org org : orgs.values())
            for (Procedure p : org.procedures.values())
                p.reset();
    }

    List<String> userEmails() {
        return users.stream().map(u -> (String) u.get("email")).collect(Collectors.toList());
    }

    Map<String, Object> user(String email) {
        return users.stream().filter(u -> u.get("email").equals(email)).findFirst().orElse(null);
    }

    Procedure procedure(String orgId, String procedureId) {
        Org org = orgs.get(orgId);
        Procedure p = org != null ? org.procedures.get(procedureId) : null;
        if (p == null)
            throw new IllegalArgumentException("No procedure " + orgId + "/" + procedureId);
        return p;
    }

    synchronized void markChanged(String experienceUrl) {
        Procedure p = byExperienceUrl(experienceUrl);
        p.version++;
        p.lastModified = Math.max(Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli(), p.lastModified + 1000);
    }

    synchronized void changeAsset(String experienceUrl, String file, String newFile) {
        byExperienceUrl(experienceUrl).replace(file, newFile);
        markChanged(experienceUrl);
    }

    synchronized void withdraw(String experienceUrl) {
        byExperienceUrl(experienceUrl).withdrawn = true;
    }

    private Procedure byExperienceUrl(String experienceUrl) {
        for (Org org : orgs.values())
            for (Procedure p : org.procedures.values())
                if (p.experienceUrl().equals(experienceUrl))
                    return p;
        throw new IllegalArgumentException("No procedure at " + experienceUrl);
    }

    // ---- requests with a token ----------------------------------------------------------------

    @SuppressWarnings("unchecked")
    synchronized void handle(StubServer.Call call, String email) {
        String[] s = call.path().substring(1).split("/", -1);
        String method = call.method();
        boolean read = method.equals("GET") || method.equals("HEAD");
        Map<String, Object> user = user(email);

        if (call.path().equals("/account-service/v2/users/logged-in") && read) {
            List<Object> memberships = new ArrayList<>();
            for (Map<String, Object> m : (List<Map<String, Object>>) user.get("orgs"))
                memberships.add(Json.obj("id", m.get("id"), "name", orgs.get(m.get("id")).name, "roles", m.get("roles")));
            call.sendJson(200, Json.obj("sub", user.get("sub"), "email", email, "first_name", user.get("first_name"),
                    "last_name", user.get("last_name"), "orgs", memberships));
            return;
        }
        if (s.length == 5 && s[0].equals("entitlement") && s[1].equals("products") && s[3].equals("accounts") && read) {
            if (!s[2].equals(PRODUCT))
                call.sendJson(404, Json.obj("error", "unknown product"));
            else if (member(call, user, s[4]))
                call.sendJson(200, List.of(Json.obj("product", PRODUCT, "accountId", s[4], "attributes", orgs.get(s[4]).entitlements)));
            return;
        }
        if (s.length >= 3 && s[0].equals("mystuff")) {
            if (member(call, user, s[1]))
                myStuff(call, email + " " + s[1], s);
            return;
        }
        if (s.length < 3 || !s[0].equals("ExperienceService")) {
            call.sendJson(404, Json.obj("error", "not_found"));
            return;
        }
        if (!member(call, user, s[1]))
            return;
        Org org = orgs.get(s[1]);
        String rest = String.join("/", List.of(s).subList(2, s.length));

        if (rest.equals("id-resolution/resolutions") && read) {
            List<Object> resolutions = new ArrayList<>();
            if (RESOLUTION_KEY.equals(call.query().get("key")))
                for (Procedure p : org.published())
                    resolutions.add(Json.obj("title", p.title(), "value", p.experienceUrl()));
            call.sendJson(200, Json.obj("resolutions", resolutions));
        } else if (rest.equals("cms/projects/_default/published/stalecheck") && method.equals("POST")) {
            List<Object> answers = new ArrayList<>();
            for (Map<String, Object> item : items(call)) {
                Procedure p = org.byPath(item.get("url"));
                String status = p == null ? "unavailable" : p.etag().equals(item.get("etag")) ? "ok" : "stale";
                answers.add(Json.obj("url", item.get("url"), "status", status));
            }
            call.sendJson(200, Json.obj("items", answers));
        } else if (rest.equals("cms/projects/_default/published/get-properties") && method.equals("POST")) {
            List<Object> answers = new ArrayList<>();
            for (Map<String, Object> item : items(call)) {
                Procedure p = org.byPath(item.get("url"));
                answers.add(p == null ? Json.obj("status", "unavailable", "url", item.get("url"))
                        : Json.obj("status", "ok", "url", item.get("url"), "title", p.title(),
                                   "thumbnail", p.path() + "/" + encode(p.thumbnail), "id", p.number,
                                   "totalsteps", p.steps().size()));
            }
            call.sendJson(200, Json.obj("items", answers));
        } else if (s.length >= 5 && s[2].equals("experiences") && read) {
            Procedure p = org.procedures.get(s[3]);
            String file = String.join("/", List.of(s).subList(4, s.length));
            if (p == null || p.withdrawn)
                call.sendJson(404, Json.obj("error", "not_found"));
            else if (file.equals("experience.json"))
                experience(call, p);
            else if (file.equals("procedure"))
                call.sendJson(200, p.document());
            else if (file.equals("procedure/offline"))
                call.sendJson(200, Json.obj("procedure", p.document(),
                        "metadata", Json.obj("stepCount", p.steps().size()),
                        "resourceMap", p.files().stream().collect(Collectors.toMap(Content::encode, f -> f, (a, b) -> a, LinkedHashMap::new))));
            else if (p.servable(file))
                call.redirect(StubServer.API + mediaPath(p, file) + "?sig=" + StubServer.sign(mediaPath(p, file)));
            else
                call.sendJson(404, Json.obj("error", "not_found"));
        } else {
            call.sendJson(404, Json.obj("error", "not_found"));
        }
    }

    private boolean member(StubServer.Call call, Map<String, Object> user, String orgId) {
        @SuppressWarnings("unchecked")
        boolean member = ((List<Map<String, Object>>) user.get("orgs")).stream().anyMatch(m -> m.get("id").equals(orgId));
        if (!member)
            call.sendJson(403, Json.obj("error", "not a member of " + orgId));
        return member;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(StubServer.Call call) {
        Object items = call.json().get("items");
        if (!(items instanceof List))
            throw new IllegalArgumentException("items missing");
        return (List<Map<String, Object>>) items;
    }

    private static void experience(StubServer.Call call, Procedure p) {
        String[] headers = {"ETag", p.etag(), "Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(p.lastModified))};
        if (notModified(call, p)) {
            call.sendStatus(304, headers);
            return;
        }
        Map<String, Object> body = Json.obj(
                "experienceType", "singleProcedure",
                "procedure", "procedure",
                "metadata", Json.obj("title", p.title(), "thumbnail", encode(p.thumbnail)),
                "procedures", List.of(Json.obj("name", p.id)));
        call.send(200, EXPERIENCE_CONTENT_TYPE, Json.write(body).getBytes(StandardCharsets.UTF_8), headers);
    }

    /** If-None-Match decides when present, else If-Modified-Since. */
    private static boolean notModified(StubServer.Call call, Procedure p) {
        String ifNoneMatch = call.header("If-None-Match");
        if (ifNoneMatch != null)
            return Stream.of(ifNoneMatch.split(",")).map(String::trim).anyMatch(t -> t.equals(p.etag()) || t.equals("*"));
        String ifModifiedSince = call.header("If-Modified-Since");
        if (ifModifiedSince == null)
            return false;
        try {
            return p.lastModified <= ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    // ---- favourites and recents ---------------------------------------------------------------

    private void myStuff(StubServer.Call call, String key, String[] s) {
        String kind = s[2];
        String method = call.method();
        if (kind.equals("bookmarks") && s.length == 3 && method.equals("GET")) {
            String url = call.query().get("url");
            List<Map<String, Object>> list = favourites.getOrDefault(key, List.of());
            call.sendJson(200, Json.obj("items", url == null ? list
                    : list.stream().filter(i -> url.equals(i.get("url"))).collect(Collectors.toList())));
        } else if (kind.equals("bookmarks") && s.length == 3 && method.equals("POST")) {
            call.sendJson(200, Json.obj("id", save(favourites.computeIfAbsent(key, k -> new ArrayList<>()), call.json(), false,
                    "url", "title", "thumbnail", "totalsteps")));
        } else if (kind.equals("bookmarks") && s.length == 4 && method.equals("DELETE")) {
            boolean removed = favourites.getOrDefault(key, new ArrayList<>()).removeIf(i -> String.valueOf(i.get("id")).equals(s[3]));
            sendRemoved(call, removed);
        } else if (kind.equals("lastvisited") && s.length == 3 && method.equals("GET")) {
            call.sendJson(200, Json.obj("items", recents.getOrDefault(key, List.of())));
        } else if (kind.equals("lastvisited") && s.length == 3 && method.equals("POST")) {
            call.sendJson(200, Json.obj("id", save(recents.computeIfAbsent(key, k -> new ArrayList<>()), call.json(), true,
                    "url", "title", "thumbnail", "sessionid", "recentstep", "contentpublishdate", "totalsteps")));
        } else if (kind.equals("lastvisited") && s.length == 3 && method.equals("DELETE")) {
            Object url = call.json().get("url");
            boolean removed = recents.getOrDefault(key, new ArrayList<>()).removeIf(i -> i.get("url").equals(url));
            sendRemoved(call, removed);
        } else {
            call.sendJson(404, Json.obj("error", "not_found"));
        }
    }

    /**
     * Creates or updates the entry for the body's url with the given fields of the body (those
     * it has) and answers its id; a recent moves to the top.
     */
    private int save(List<Map<String, Object>> list, Map<String, Object> body, boolean toTop, String... fields) {
        if (!(body.get("url") instanceof String))
            throw new IllegalArgumentException("url missing");
        Map<String, Object> entry = list.stream().filter(i -> i.get("url").equals(body.get("url"))).findFirst().orElse(null);
        if (entry == null) {
            entry = Json.obj("id", nextMyStuffId++);
            list.add(entry);
        }
        for (String field : fields)
            if (body.containsKey(field))
                entry.put(field, body.get(field));
        if (toTop) {
            list.remove(entry);
            list.add(0, entry);
        }
        return (Integer) entry.get("id");
    }

    private static void sendRemoved(StubServer.Call call, boolean removed) {
        if (removed)
            call.sendStatus(204);
        else
            call.sendJson(404, Json.obj("error", "already removed"));
    }

    // ---- media, no token ----------------------------------------------------------------------

    private static String mediaPath(Procedure p, String file) {
        return "/media/" + p.org.id + "/" + p.id + "/" + encode(file);
    }

    synchronized void handleMedia(StubServer.Call call) {
        String[] s = call.path().substring(1).split("/", 4);
        Org org = s.length == 4 ? orgs.get(s[1]) : null;
        Procedure p = org != null ? org.procedures.get(s[2]) : null;
        boolean read = call.method().equals("GET") || call.method().equals("HEAD");
        if (p == null || p.withdrawn || !read || !p.servable(s[3])
                || !StubServer.sign(mediaPath(p, s[3])).equals(call.query().get("sig"))) {
            call.sendJson(404, Json.obj("error", "not_found"));
            return;
        }
        try {
            String type = s[3].endsWith(".png") ? "image/png" : s[3].endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            call.send(200, type, Files.readAllBytes(mediaDir.resolve(s[3])));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file name as one URL path segment, e.g. "yellow triangle.png" as "yellow%20triangle.png". */
    static String encode(String file) {
        return URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String uri) {
        return URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---- data ---------------------------------------------------------------------------------

    private static final class Org {
        final String id, name;
        final Object entitlements;
        final Map<String, Procedure> procedures = new LinkedHashMap<>();

        Org(String id, String name, Object entitlements) {
            this.id = id;
            this.name = name;
            this.entitlements = entitlements;
        }

        List<Procedure> published() {
            return procedures.values().stream().filter(p -> !p.withdrawn).collect(Collectors.toList());
        }

        /** The published procedure whose experience URL has this path, or null. */
        Procedure byPath(Object path) {
            return published().stream().filter(p -> (p.path() + "/experience.json").equals(path)).findFirst().orElse(null);
        }
    }

    static final class Procedure {
        final Org org;
        final String id, thumbnail;
        final int number;
        private final Map<String, Object> published;
        /** The published data, or a copy with other files once changeAsset has run. */
        private Map<String, Object> data;
        private final long publishedAt;
        int version;
        long lastModified;
        boolean withdrawn;

        @SuppressWarnings("unchecked")
        Procedure(Org org, Map<String, Object> entry, int number) {
            this.org = org;
            this.id = (String) entry.get("id");
            this.thumbnail = (String) entry.get("thumbnail");
            this.number = number;
            this.published = (Map<String, Object>) entry.get("procedure");
            this.publishedAt = Instant.parse((String) published.get("lastModifiedDate")).toEpochMilli();
        }

        void reset() {
            data = published;
            version = 1;
            lastModified = publishedAt;
            withdrawn = false;
        }

        String path() {
            return "/ExperienceService/" + org.id + "/experiences/" + id;
        }

        String experienceUrl() {
            return StubServer.API + path() + "/experience.json";
        }

        String etag() {
            return "\"" + id + "-" + version + "\"";
        }

        String title() {
            return (String) data.get("title");
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> steps() {
            return (List<Map<String, Object>>) data.get("steps");
        }

        /** The data with its own URL first and the current Last-Modified as lastModifiedDate. */
        Map<String, Object> document() {
            Map<String, Object> document = new LinkedHashMap<>();
            document.put("procedureUri", StubServer.API + path() + "/procedure");
            document.putAll(data);
            document.put("lastModifiedDate", ISO_DATE.format(Instant.ofEpochMilli(lastModified)));
            return document;
        }

        /** The decoded file names the document refers to: preview, resources, asset thumbnails. */
        @SuppressWarnings("unchecked")
        Set<String> files() {
            Set<String> files = new LinkedHashSet<>();
            files.add(decode((String) data.get("previewUri")));
            for (Map<String, Object> step : steps())
                for (Map<String, Object> action : (List<Map<String, Object>>) step.get("actions"))
                    for (Map<String, Object> asset : (List<Map<String, Object>>) action.get("references")) {
                        for (Map<String, Object> resource : (List<Map<String, Object>>) asset.get("resources"))
                            files.add(decode((String) resource.get("uri")));
                        if (asset.get("thumbnail") != null)
                            files.add(decode((String) asset.get("thumbnail")));
                    }
            return files;
        }

        /** Refers to newFile wherever the document referred to file (decoded names). */
        @SuppressWarnings("unchecked")
        void replace(String file, String newFile) {
            data = Json.parseObject(Json.write(data));
            replaceUri(data, "previewUri", file, newFile);
            for (Map<String, Object> step : steps())
                for (Map<String, Object> action : (List<Map<String, Object>>) step.get("actions"))
                    for (Map<String, Object> asset : (List<Map<String, Object>>) action.get("references")) {
                        for (Map<String, Object> resource : (List<Map<String, Object>>) asset.get("resources"))
                            replaceUri(resource, "uri", file, newFile);
                        replaceUri(asset, "thumbnail", file, newFile);
                    }
        }

        private static void replaceUri(Map<String, Object> map, String key, String file, String newFile) {
            if (map.get(key) != null && decode((String) map.get(key)).equals(file))
                map.put(key, encode(newFile));
        }

        boolean servable(String file) {
            return file.equals(thumbnail) || files().contains(file);
        }
    }
}
