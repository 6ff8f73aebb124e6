/*
 * Stand-in server: stands in for the photo-sharing service's web API (sign-in, users, feeds,
 * friendships, comments, likes, search, stories, saved collections, images and videos, the public
 * post page /p/<code>/) and for the app maker's update server. It serves 127.0.0.1:8089 with the
 * data of stubs/server/data.json; every answer is computed from that data and the request, and
 * follows, requests, comment likes and new comments change the data for the rest of the run.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StubServer {
    public static final int PORT = 8089;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static HttpServer server;
    private static Data data;
    private static long loadedAt;

    static class Data { int pageSize; JsonObject update; List<Place> places; List<User> users; List<Post> posts; }
    static class Place { String pk, name, address; double lat, lng; }
    static class User {
        String pk, username, password, full_name, biography, color;
        boolean is_private, is_verified;
        List<String> following = new ArrayList<>(), requests = new ArrayList<>(), saved = new ArrayList<>();
        List<SavedCollection> collections = new ArrayList<>();
        List<Story> stories = new ArrayList<>();
    }
    static class SavedCollection { String id, name; List<String> posts = new ArrayList<>(); }
    static class Story { String id, color; boolean video; long age; }
    static class Slide { String id, color; boolean video; }
    static class Comment { String pk, user, text; long created_at; List<String> likers = new ArrayList<>(); }
    static class Post {
        String id, code, owner, type, color, caption, location;
        long taken_at;
        boolean archived;
        List<String> usertags = new ArrayList<>(), likers = new ArrayList<>();
        List<Slide> slides = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    /** An answer with an HTTP error code and a "fail" JSON body. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Reply {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        if (data == null) reset();
        // Another JVM (a parallel test run) may hold the port for a while: wait up to a minute.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (tries >= 120) throw e;
                try { Thread.sleep(500); } catch (InterruptedException ie) { throw e; }
            }
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Reloads the data file, dropping every change made since. */
    public static synchronized void reset() throws IOException {
        File file = new File(System.getProperty("stubserver.data", "stubs/server/data.json"));
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        }
        loadedAt = System.currentTimeMillis() / 1000;
    }

    /** Sets one value of the update-check answer (verCode, doUpgrade, newPackName, dialogMessage, ...). */
    public static synchronized void setUpdateSetting(String key, Object value) {
        data.update.add(key, GSON.toJsonTree(value));
    }

    /** The private account targetPk accepts the follow request of requesterPk. */
    public static synchronized void acceptRequest(String requesterPk, String targetPk) {
        if (user(targetPk).requests.remove(requesterPk)) user(requesterPk).following.add(targetPk);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on " + BASE);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = form(query);
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    params.putAll(form(new String(readAll(in), StandardCharsets.UTF_8)));
                }
            }
            synchronized (StubServer.class) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params,
                        exchange.getRequestHeaders().get("Cookie"));
            }
        } catch (Fail f) {
            reply = json(f.code, map("status", "fail", "message", f.getMessage()));
        } catch (Exception e) {
            reply = json(500, map("status", "fail", "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.code, head ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(reply.body);
        }
    }

    private static Reply route(String method, String path, Map<String, String> params, List<String> cookies) throws IOException {
        String[] s = path.replaceAll("^/+|/+$", "").split("/");
        String last = s[s.length - 1];
        String maxId = params.get("max_id");
        switch (s[0]) {
            case "update":
                return json(200, data.update);
            case "accounts":
                return login(params.get("username"), params.get("password"));
            case "p":
                return postPage(s[1]);
            case "img":
                return image(s[1], Integer.parseInt(last.substring(last.lastIndexOf('_') + 1).replace(".png", "")));
            case "vid":
                return video(last.replace(".mp4", ""));
            case "api":
                break;
            default:
                throw new Fail(404, "Not found");
        }
        User viewer = session(cookies);
        String area = s[1].equals("usertags") ? "usertags/" : s[1] + "/" + (s.length > 2 ? s[2] : "");
        switch (area) {
            case "users/info":
                return ok(map("user", userJson(user(last), viewer)));
            case "users/search":
                return users(data.users.stream().filter(u -> contains(u.username, last) || contains(u.full_name, last))
                        .sorted(Comparator.comparing((User u) -> !u.username.equalsIgnoreCase(last)).thenComparing(u -> u.username))
                        .collect(Collectors.toList()), viewer);
            case "friendships/show":
                return ok(friendship(user(last), viewer));
            case "friendships/following":
                return users(visibleUser(last, viewer).following.stream().map(StubServer::user).collect(Collectors.toList()), viewer);
            case "friendships/followers":
                return users(followers(visibleUser(last, viewer)), viewer);
            case "friendships/create": {
                User target = user(last);
                if (target.is_private && !viewer.following.contains(target.pk)) {
                    if (!target.requests.contains(viewer.pk)) target.requests.add(viewer.pk);
                } else if (!viewer.following.contains(target.pk)) {
                    viewer.following.add(target.pk);
                }
                return ok(map("friendship_status", friendship(target, viewer)));
            }
            case "friendships/destroy": {
                User target = user(last);
                viewer.following.remove(target.pk);
                target.requests.remove(viewer.pk);
                return ok(map("friendship_status", friendship(target, viewer)));
            }
            case "feed/user": {
                User owner = visibleUser(last, viewer);
                return feed(posts(viewer, p -> p.owner.equals(owner.pk) && !p.archived), maxId, viewer, false);
            }
            case "feed/reel":
                return reel(visibleUser(last, viewer), viewer);
            case "feed/tag":
                return feed(posts(viewer, p -> !p.archived && hashtags(p).contains(last.toLowerCase())), maxId, viewer, false);
            case "feed/location":
                return feed(posts(viewer, p -> !p.archived && last.equals(p.location)), maxId, viewer, false);
            case "feed/popular": {
                List<Post> list = posts(viewer, p -> !p.archived);
                list.sort(Comparator.comparing((Post p) -> -p.likers.size()));
                return feed(list, maxId, viewer, false);
            }
            case "feed/explore":
                return feed(posts(viewer, p -> !p.archived && !p.owner.equals(viewer.pk)), maxId, viewer, false);
            case "feed/archive":
                return feed(posts(viewer, p -> p.archived && p.owner.equals(viewer.pk)), maxId, viewer, false);
            case "feed/liked":
                return feed(posts(viewer, p -> !p.archived && p.likers.contains(viewer.pk)), maxId, viewer, false);
            case "feed/saved":
                return feed(savedPosts(viewer.saved, viewer), maxId, viewer, true);
            case "feed/collection":
                return feed(savedPosts(collection(viewer, last).posts, viewer), maxId, viewer, true);
            case "usertags/": {
                User tagged = visibleUser(last, viewer);
                return feed(posts(viewer, p -> !p.archived && p.usertags.contains(tagged.pk)), maxId, viewer, false);
            }
            case "collections/list": {
                Map<String, Object> page = page(viewer.collections, c -> c.id, maxId, c -> {
                    List<Post> posts = savedPosts(c.posts, viewer);
                    return map("collection_id", c.id, "collection_name", c.name, "collection_media_count", posts.size(),
                            "cover_media", posts.isEmpty() ? null : media(posts.get(0), viewer));
                });
                return ok(page);
            }
            case "tags/search": {
                Map<String, Integer> counts = new TreeMap<>();
                for (Post p : data.posts)
                    if (!p.archived) for (String tag : hashtags(p)) counts.merge(tag, 1, Integer::sum);
                List<Object> results = counts.entrySet().stream().filter(e -> contains(e.getKey(), last))
                        .sorted(Comparator.comparing((Map.Entry<String, Integer> e) -> -e.getValue()))
                        .map(e -> map("name", e.getKey(), "media_count", e.getValue())).collect(Collectors.toList());
                return ok(map("results", results));
            }
            case "places/search":
                return ok(map("items", data.places.stream().filter(p -> contains(p.name, last) || contains(p.address, last))
                        .map(p -> map("location", place(p), "title", p.name, "subtitle", p.address)).collect(Collectors.toList())));
            case "media/comments": {
                Post post = post(last, viewer);
                List<Comment> list = new ArrayList<>(post.comments);
                list.sort(Comparator.comparing((Comment c) -> -c.created_at));
                Map<String, Object> page = page(list, c -> c.pk, maxId, c -> comment(c, viewer));
                List<?> comments = (List<?>) page.remove("items");
                Collections.reverse(comments); // oldest to newest within the page
                page.put("comments", comments);
                page.put("has_more_comments", page.containsKey("next_max_id"));
                return ok(page);
            }
            case "media/likers":
                return users(post(last, viewer).likers.stream().map(StubServer::user).collect(Collectors.toList()), viewer);
            case "media/comment": {
                Post post = post(last, viewer);
                Comment c = new Comment();
                c.pk = String.valueOf(1 + data.posts.stream().flatMap(p -> p.comments.stream()).mapToLong(x -> Long.parseLong(x.pk)).max().orElse(3000));
                c.user = viewer.pk;
                c.text = params.getOrDefault("comment_text", "");
                c.created_at = Math.max(System.currentTimeMillis() / 1000,
                        1 + post.comments.stream().mapToLong(x -> x.created_at).max().orElse(0));
                post.comments.add(c);
                return ok(map("comment", comment(c, viewer)));
            }
            case "media/comment_like":
            case "media/comment_unlike": {
                Comment c = data.posts.stream().flatMap(p -> p.comments.stream()).filter(x -> x.pk.equals(last))
                        .findFirst().orElseThrow(() -> new Fail(404, "Not found"));
                c.likers.remove(viewer.pk);
                if (s[2].equals("comment_like")) c.likers.add(viewer.pk);
                return ok(map());
            }
            default:
                throw new Fail(404, "Not found");
        }
    }

    // ---- sign-in and session ----

    static String token(User u) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((u.pk + ":" + u.password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("s");
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply login(String username, String password) {
        if (username == null || password == null || username.isEmpty() || password.isEmpty())
            throw new Fail(400, "Please fill in username and password.");
        User u = data.users.stream().filter(x -> x.username.equalsIgnoreCase(username.trim())).findFirst()
                .orElseThrow(() -> new Fail(400, "The username you entered doesn't belong to an account."));
        if (!u.password.equals(password)) throw new Fail(400, "The password you entered is incorrect. Please try again.");
        Reply r = ok(map("logged_in_user", map("pk", u.pk, "username", u.username, "full_name", u.full_name,
                "profile_pic_url", img(u.pk, 150)), "session_token", token(u)));
        r.headers.put("Set-Cookie", "sessionid=" + token(u) + "; Path=/");
        return r;
    }

    private static User session(List<String> cookieHeaders) {
        if (cookieHeaders != null)
            for (String header : cookieHeaders)
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("sessionid"))
                        for (User u : data.users) if (token(u).equals(kv[1])) return u;
                }
        throw new Fail(403, "login_required");
    }

    // ---- lookups ----

    static User user(String pk) {
        return data.users.stream().filter(u -> u.pk.equals(pk)).findFirst().orElseThrow(() -> new Fail(404, "Not found"));
    }

    private static boolean canSee(User owner, User viewer) {
        return !owner.is_private || owner == viewer || viewer.following.contains(owner.pk);
    }

    private static User visibleUser(String pk, User viewer) {
        User u = user(pk);
        if (!canSee(u, viewer)) throw new Fail(400, "Not authorized to view user");
        return u;
    }

    private static Post post(String id, User viewer) {
        Post p = data.posts.stream().filter(x -> x.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "Not found"));
        visibleUser(p.owner, viewer);
        return p;
    }

    /** Posts the viewer may see that match, newest first. */
    private static List<Post> posts(User viewer, Predicate<Post> filter) {
        return data.posts.stream().filter(p -> canSee(user(p.owner), viewer)).filter(filter)
                .sorted(Comparator.comparing((Post p) -> -p.taken_at)).collect(Collectors.toList());
    }

    private static List<Post> savedPosts(List<String> ids, User viewer) {
        return posts(viewer, p -> ids.contains(p.id)).stream().sorted(Comparator.comparing((Post p) -> ids.indexOf(p.id)))
                .collect(Collectors.toList());
    }

    private static SavedCollection collection(User viewer, String id) {
        return viewer.collections.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow(() -> new Fail(404, "Not found"));
    }

    private static List<User> followers(User u) {
        return data.users.stream().filter(x -> x.following.contains(u.pk)).collect(Collectors.toList());
    }

    private static List<String> hashtags(Post p) {
        List<String> tags = new ArrayList<>();
        Matcher m = HASHTAG.matcher(p.caption == null ? "" : p.caption);
        while (m.find()) tags.add(m.group(1).toLowerCase());
        return tags;
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }

    /** Kinds of item with a colour of their own: users, posts, album slides, stories. */
    private static String colorOf(String id) {
        for (User u : data.users) {
            if (u.pk.equals(id)) return u.color;
            for (Story st : u.stories) if (st.id.equals(id)) return st.color;
        }
        for (Post p : data.posts) {
            if (p.id.equals(id)) return p.color;
            for (Slide sl : p.slides) if (sl.id.equals(id)) return sl.color;
        }
        throw new Fail(404, "Not found");
    }

    // ---- JSON of the answers ----

    /** One page of a list: after the item whose id is maxId, at most pageSize items. */
    private static <T> Map<String, Object> page(List<T> all, Function<T, String> idOf, String maxId, Function<T, Object> render) {
        int start = 0;
        if (maxId != null) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) if (idOf.apply(all.get(i)).equals(maxId)) start = i + 1;
        }
        int end = Math.min(all.size(), start + data.pageSize);
        Map<String, Object> page = map("items", all.subList(start, end).stream().map(render).collect(Collectors.toList()),
                "more_available", end < all.size(), "num_results", end - start);
        if (end < all.size()) page.put("next_max_id", idOf.apply(all.get(end - 1)));
        return page;
    }

    private static Reply feed(List<Post> posts, String maxId, User viewer, boolean wrapped) {
        return ok(page(posts, p -> p.id, maxId, p -> wrapped ? map("media", media(p, viewer)) : media(p, viewer)));
    }

    private static Reply users(List<User> users, User viewer) {
        // Every user list comes back whole, with has_more always false, whereas the service splits
        // long follower and following lists into pages.
        return ok(map("users", users.stream().map(u -> userJson(u, viewer)).collect(Collectors.toList()), "has_more", false));
    }

    private static Reply reel(User owner, User viewer) {
        List<Object> items = new ArrayList<>();
        long oldest = loadedAt;
        for (Story st : owner.stories) {
            long takenAt = loadedAt - st.age;
            oldest = Math.min(oldest, takenAt);
            items.add(map("id", st.id, "pk", st.id, "media_type", st.video ? 2 : 1, "taken_at", takenAt,
                    "expiring_at", takenAt + 86400, "user", userJson(owner, viewer), "image_versions2", images(st.id),
                    "video_versions", st.video ? videos(st.id) : new ArrayList<>()));
        }
        return ok(map("id", owner.pk, "items", items, "expiring_at", oldest + 86400, "user", userJson(owner, viewer)));
    }

    private static Map<String, Object> friendship(User u, User viewer) {
        return map("following", viewer.following.contains(u.pk), "followed_by", u.following.contains(viewer.pk),
                "is_private", u.is_private, "outgoing_request", u.requests.contains(viewer.pk));
    }

    private static Map<String, Object> userJson(User u, User viewer) {
        return map("pk", u.pk, "username", u.username, "full_name", u.full_name,
                "profile_pic_url", img(u.pk, 150), "is_verified", u.is_verified, "is_private", u.is_private,
                "follower_count", followers(u).size(), "following_count", u.following.size(),
                "media_count", data.posts.stream().filter(p -> p.owner.equals(u.pk) && !p.archived).count(),
                "biography", u.biography, "hd_profile_pic_url_info", map("url", img(u.pk, 640)),
                "friendship_status", friendship(u, viewer));
    }

    private static Object images(String id) {
        List<Object> candidates = new ArrayList<>();
        for (int size : new int[]{1080, 640, 150})
            candidates.add(map("url", img(id, size), "width", size, "height", size));
        return map("candidates", candidates);
    }

    private static List<Object> videos(String id) {
        return new ArrayList<>(Collections.singletonList(map("url", BASE + "vid/" + id + ".mp4", "width", 640, "height", 640, "type", 101)));
    }

    private static Map<String, Object> place(Place p) {
        return map("pk", p.pk, "name", p.name, "address", p.address, "lat", p.lat, "lng", p.lng);
    }

    static Map<String, Object> media(Post p, User viewer) {
        Map<String, Object> m = map("id", p.id, "pk", p.id, "code", p.code,
                "media_type", p.type.equals("album") ? 8 : p.type.equals("video") ? 2 : 1, "taken_at", p.taken_at,
                "user", userJson(user(p.owner), viewer), "image_versions2", images(p.id),
                "video_versions", p.type.equals("video") ? videos(p.id) : new ArrayList<>(),
                "caption", p.caption == null ? null : map("pk", p.id + "0", "text", p.caption, "created_at", p.taken_at),
                "like_count", p.likers.size(), "comment_count", p.comments.size(), "has_liked", p.likers.contains(viewer.pk),
                "can_viewer_save", true, "has_viewer_saved", viewer.saved.contains(p.id),
                "usertags", map("in", p.usertags.stream().map(id -> map("user", userJson(user(id), viewer))).collect(Collectors.toList())));
        if (p.type.equals("album")) {
            List<Object> slides = new ArrayList<>();
            for (Slide sl : p.slides) // photo slides carry no video_versions at all
                slides.add(map("id", sl.id, "media_type", sl.video ? 2 : 1, "image_versions2", images(sl.id),
                        "video_versions", sl.video ? videos(sl.id) : null));
            m.put("carousel_media", slides);
        }
        for (Place pl : data.places) if (pl.pk.equals(p.location)) m.put("location", place(pl));
        return m;
    }

    private static Map<String, Object> comment(Comment c, User viewer) {
        return map("pk", c.pk, "text", c.text, "user", userJson(user(c.user), viewer), "created_at", c.created_at,
                "comment_like_count", c.likers.size(), "has_liked_comment", c.likers.contains(viewer.pk), "status", "Active");
    }

    // ---- the public post page, images and videos ----

    private static Reply postPage(String code) {
        Post p = data.posts.stream().filter(x -> x.code.equals(code) && !x.archived).findFirst()
                .orElseThrow(() -> new Fail(404, "Not found"));
        User owner = user(p.owner);
        if (owner.is_private) throw new Fail(404, "Not found");
        Map<String, Object> media = node(p.id, p.type.equals("album") ? "GraphSidecar" : p.type.equals("video") ? "GraphVideo" : "GraphImage");
        media.put("shortcode", p.code);
        media.put("owner", map("id", owner.pk, "username", owner.username, "profile_pic_url", img(owner.pk, 150)));
        media.put("edge_media_to_caption", map("edges", p.caption == null ? new ArrayList<>()
                : Collections.singletonList(map("node", map("text", p.caption)))));
        media.put("taken_at_timestamp", p.taken_at);
        if (p.type.equals("album"))
            media.put("edge_sidecar_to_children", map("edges", p.slides.stream()
                    .map(sl -> map("node", node(sl.id, sl.video ? "GraphVideo" : "GraphImage"))).collect(Collectors.toList())));
        String shared = GSON.toJson(map("entry_data", map("PostPage", Collections.singletonList(
                map("graphql", map("shortcode_media", media))))));
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html>\n<html><head><title>Post by " + owner.username + "</title></head><body>\n"
                + "<script type=\"text/javascript\">window._sharedData = " + shared + ";</script>\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Map<String, Object> node(String id, String typename) {
        boolean video = typename.equals("GraphVideo");
        Map<String, Object> n = map("__typename", typename, "id", id, "display_url", img(id, 1080), "is_video", video);
        if (video) n.put("video_url", BASE + "vid/" + id + ".mp4");
        return n;
    }

    /** A picture's address ends in a name of its own, as the service's do. */
    private static String img(String id, int size) {
        return BASE + "img/" + id + "/" + id + "_" + size + ".png";
    }

    private static Reply image(String id, int size) throws IOException {
        Color color = Color.decode(colorOf(id));
        size = Math.max(1, Math.min(size, 1080));
        // Every picture is a square of one flat colour at the asked size, capped at 1080, not a
        // real photo as the service sends.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[size];
        Arrays.fill(row, color.getRGB());
        for (int y = 0; y < size; y++) img.setRGB(0, y, size, 1, row, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply r = new Reply();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    /** A few bytes in MP4 box form (ftyp, then a free box naming the item and its colour). */
    private static Reply video(String id) {
        // Unlike the service's videos, this body carries no media track, so a player gets nothing
        // it can show.
        byte[] name = ("video " + id + " " + colorOf(id)).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        out.write(ftyp, 0, ftyp.length);
        int len = 8 + name.length;
        out.write(new byte[]{(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len, 'f', 'r', 'e', 'e'}, 0, 8);
        out.write(name, 0, name.length);
        Reply r = new Reply();
        r.type = "video/mp4";
        r.body = out.toByteArray();
        return r;
    }

    // ---- small helpers ----

    private static Reply ok(Map<String, Object> body) {
        body.put("status", "ok");
        return json(200, body);
    }

    private static Reply json(int code, Object body) {
        Reply r = new Reply();
        r.code = code;
        r.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
