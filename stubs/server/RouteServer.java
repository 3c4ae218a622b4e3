// Stand-in for the app's own server (routes.example/br/jspp/*.jsp) and the outside hosts it calls (Qiniu upload and
// photos.example, Google geocoding and directions, the feedback page, the live-position page): one JDK HttpServer,
// each host served under /<host>/..., state kept in memory.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvarex.android.busroutes.bean.GroupBean;
import com.obvarex.android.busroutes.bean.MemberBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=server.RouteServer} (port 8080; another port with
 * {@code -Dexec.arguments=8081}, README), or
 * {@code RouteServer.start(0)} from a test, which returns the bound port. Point the app at it with the default
 * preference "pref_server_url" = "http://127.0.0.1:<port>/".
 */
public final class RouteServer {

    /** A page: the request in, the reply body out (the server sends it with HTTP 200 unless it sets status). */
    public interface Page {
        /**
         * Runs inside handle's lock on RouteServer.class, so a page may read and change the static
         * maps without locking of its own; a thrown exception becomes an err 1 envelope sent with
         * whatever req.status holds, 200 by default.
         */
        Object serve(Req req) throws Exception;
    }

    /**
     * One object per exchange: handle fills path, method, contentType, q and body, and the page
     * may set status, type and headers, which handle then writes into the response.
     */
    public static final class Req {
        public String path, method, contentType;
        /**
         * Query parameters with URL-decoded values; a pair with no '=' or an empty name is
         * dropped, and a repeated name keeps its last value.
         */
        public Map<String, String> q = new HashMap<>();
        public byte[] body;
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public Map<String, String> headers = new HashMap<>();

        /**
         * Decodes the body as UTF-8; every page that parses JSON from the body reads it through
         * this.
         */
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The encrypted parameter name ("p" or "d") decrypted and split on the given delimiter. */
        public String[] dec(String name, String delimiter) throws Exception {
            // Split with limit -1 keeps trailing empty fields, so a text ending in the delimiter
            // still yields its empty last field. A missing parameter hands decrypt a null, which
            // throws and becomes an err 1 reply.
            String[] f = decrypt(q.get(name)).split(delimiter, -1);
            // Fewer than two fields means the text held no delimiter at all; pages index further
            // fields without a check, and any index past the end also throws and becomes err 1.
            if (f.length < 2) throw new IllegalArgumentException("unreadable " + name);
            return f;
        }

        public long num(String name) {
            // Throws NumberFormatException when the parameter is missing or not an integer, and
            // the caller then gets an err 1 reply.
            return Long.parseLong(q.get(name));
        }
    }

    /**
     * Prefix of the app's own pages; a request under it that matches no page still gets HTTP 200
     * (see handle).
     */
    static final String APP = "routes.example/br/jspp/";
    /**
     * Keyed by the request path without its leading slash, that is host then path; the static
     * blocks below fill it when the class loads.
     */
    static final Map<String, Page> pages = new HashMap<>();
    /**
     * Set once by start; later calls reuse it whatever port they ask for.
     */
    private static HttpServer server;

    // In-memory state.
    static final Map<String, GroupBean> groups = new LinkedHashMap<>();           // by group number
    /**
     * Each value is the uploaded JSON as stored plus srid and photo pth fields; pages hand out
     * this same object, except downloadGroupRoutes, which clones it first.
     */
    static final Map<Long, JSONObject> routes = new LinkedHashMap<>();            // by srid
    /**
     * One entry per (srid, sgid) pair, and sgid 0 is accepted without any group; kept in insertion
     * order and read backwards for newest first.
     */
    static final List<JSONObject> shares = new ArrayList<>();                     // {srid, sgid, sht}
    /**
     * One vote per aid per route, so a repeat vote replaces the earlier one; the score is the sum
     * of the votes.
     */
    static final Map<Long, Map<String, Integer>> stars = new HashMap<>();         // srid -> aid -> +1/-1
    static final Map<Long, List<JSONObject>> reviews = new HashMap<>();           // srid -> ReviewBean
    /**
     * Appended to by shareMarkersToGroup with no de-duplication.
     */
    static final Map<Long, List<JSONObject>> markers = new HashMap<>();           // sgid -> MarkerBean + aid, nn
    /**
     * At most one live broadcast per aid; starting again replaces the old entry.
     */
    static final Map<String, JSONObject> broadcasts = new HashMap<>();            // aid -> {aid, bt, itv}
    /**
     * E.g. aid a1 with bt 1700 gives the key "a1,1700"; a new bt starts a separate list.
     */
    static final Map<String, List<JSONObject>> positions = new HashMap<>();       // aid + "," + bt -> LocationBean
    /**
     * Each entry is a payment request's whole query map.
     */
    static final List<Map<String, String>> payments = new ArrayList<>();
    static final List<Map<String, String>> feedbacks = new ArrayList<>();
    static final Map<String, byte[]> photos = new HashMap<>();                    // Qiniu key aid/takeTime -> bytes
    /**
     * Counters for new ids: the first stored route gets srid 1001 and the first group gets sgid 1.
     * They only grow, so an id is never handed out twice in one run, even after a delete.
     */
    static long lastSrid = 1000, lastSgid = 0;

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port; text that is not a number throws before the
        // server starts.
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RouteServer on http://127.0.0.1:" + port + "/ (set pref_server_url to this)");
    }

    /** Starts the server once on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        if (server == null) {
            // Binds to loopback only, so only this machine can reach it; a backlog of 0 lets the
            // system choose.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // One context for every path; handle does the dispatch by path itself.
            server.createContext("/", RouteServer::handle);
            // Daemon threads let a test's JVM exit without stopping the server; the cached pool
            // grows with concurrent exchanges, but page code still runs one at a time under the
            // class lock.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "RouteServer");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        // With port 0 this is the port the system picked.
        return server.getAddress().getPort();
    }

    /** Adds a page at /<host>/<path>, e.g. page("routes.example/br/jspp/x.jsp", req -> ...). */
    public static void page(String hostAndPath, Page page) {
        // A later call with the same key replaces the earlier page, so a test can override a
        // built-in one.
        pages.put(hostAndPath, page);
    }

    static void handle(HttpExchange ex) {
        Req req = new Req();
        byte[] out;
        try {
            req.method = ex.getRequestMethod();
            // The raw path, still percent-encoded and without its leading slash, must equal a
            // pages key exactly; e.g. /routes.example/br/jspp/x.jsp looks up
            // routes.example/br/jspp/x.jsp.
            req.path = ex.getRequestURI().getRawPath().substring(1);
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    // Only values are URL-decoded, where '+' becomes a space; keys stay raw.
                    if (i > 0) req.q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            // Reads the whole body before dispatch, even for GET, so every page sees a non-null
            // body that may be empty.
            req.body = ex.getRequestBody().readAllBytes();
            Page page = pages.get(req.path);
            // A photos.example/ path falls through to the photo store only when no page is
            // registered for that exact path.
            if (page == null && req.path.startsWith("photos.example/")) page = RouteServer::photo;
            // A multipart body at any path without a page is taken as a Qiniu upload, whatever the
            // host; a multipart post to a registered path still goes to that page.
            if (page == null && req.contentType != null && req.contentType.startsWith("multipart/form-data")) {
                page = RouteServer::qiniuUpload;   // Qiniu posts its form to the bare upload host
            }
            Object reply;
            if (page == null) {
                // An unknown app path answers 200 with an err 404 envelope so the message reaches
                // the app; other hosts get a real 404.
                req.status = req.path.startsWith(APP) ? 200 : 404;   // the app drops non-2xx replies unheard
                reply = reply(404, "No page " + req.path, 0);
            } else {
                try {
                    // Pages run one at a time across all server threads, which keeps the plain
                    // HashMaps and ArrayLists consistent.
                    synchronized (RouteServer.class) {
                        reply = page.serve(req);
                    }
                } catch (Exception e) {
                    // Any exception from a page, including parse and index errors, becomes err 1
                    // carrying the exception's text.
                    reply = reply(1, "Bad request: " + e, 0);
                }
            }
            // A byte[] reply, such as a photo, goes out as it is; anything else is sent as its
            // string form in UTF-8.
            out = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", req.type);
            // Set after Content-Type, so a page header with that name would replace it.
            for (Map.Entry<String, String> h : req.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            // HttpServer takes -1 to mean no body, whereas 0 would mean a chunked body.
            ex.sendResponseHeaders(req.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            // Failures while writing the response are only printed; finally still closes the
            // exchange.
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The ResponseBean envelope {err, msg, rno, ltm}. */
    static String reply(int err, String msg, int rno) {
        JSONObject o = new JSONObject(true);
        o.put("err", err);
        o.put("msg", msg);
        o.put("rno", rno);
        o.put("ltm", System.currentTimeMillis());
        return o.toJSONString();
    }

    static String ok(int rno, Object payload) {
        // A String payload becomes msg as it is, and anything else is serialised to JSON text and
        // sent as a string inside msg, so the client parses msg a second time. E.g. ok(1, "42")
        // gives msg "42", while ok(1, list) gives msg "[...]".
        return reply(0, payload instanceof String ? (String) payload : JSON.toJSONString(payload), rno);
    }

    /** AesEncryptor's derivation: PBKDF2WithHmacSHA1("BusRoutes", "OliverK", 1027, 256), AES, upper-case hex. */
    static String decrypt(String hex) throws Exception {
        // Derives the key again on every call; the inputs are fixed, so each call gets the same
        // 256-bit key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("BusRoutes".toCharArray(), "OliverK".getBytes(), 1027, 256)).getEncoded();
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Hex decoding takes two characters per byte, in either case; an odd trailing character is
        // ignored and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // doFinal throws on input that is not a whole number of blocks or does not unpad; the page
        // then reports err 1.
        return new String(aes.doFinal(b), StandardCharsets.UTF_8);
    }

    // ---- groups ----

    static List<GroupBean> groupsOf(String aid) {
        // Scans every group in creation order, so a member of several groups gets each of them.
        List<GroupBean> list = new ArrayList<>();
        for (GroupBean g : groups.values()) if (member(g, aid) != null) list.add(g);
        return list;
    }

    static MemberBean member(GroupBean g, String aid) {
        // Members with a null aid never match; if an aid appears twice, the first match wins.
        for (MemberBean m : g.getListMember()) if (m.getAid() != null && m.getAid().equals(aid)) return m;
        return null;
    }

    /** f = aid, groupNo, password, ...: the group when number and password match, else null. */
    static GroupBean checked(String[] f) {
        // f[1] is the group number and f[2] the password; an unknown group and a wrong password
        // both give null, so the reply cannot tell them apart.
        GroupBean g = groups.get(f[1]);
        return g != null && g.getPassword().equals(f[2]) ? g : null;
    }

    static final String WRONG = "Wrong group number or password.", NOT_ALLOWED = "Only the group owner or the member may do that.";

    static {
        page(APP + "downloadGroups.jsp", req -> {
            // The body is a MemberBean whose aid alone is used; rno is the number of groups
            // returned.
            List<GroupBean> list = groupsOf(JSON.parseObject(req.text(), MemberBean.class).getAid());
            return ok(list.size(), list);
        });
        page(APP + "uploadGroupBuilding.jsp", req -> {
            GroupBean g = JSON.parseObject(req.text(), GroupBean.class);
            // All four fields are required; if one is missing the reply is err 10 with rno -1.
            if (g.getGroupNo() == null || g.getPassword() == null || g.getAid() == null || g.getListMember() == null) {
                return reply(10, "Incomplete group.", -1);
            }
            // An existing number is not an error: it answers err 0 and rno 0 with that message,
            // while a new group gives rno 1 and its sgid as msg, so the client tells them apart by
            // rno.
            if (groups.containsKey(g.getGroupNo())) return ok(0, "Group number exists.");
            long now = System.currentTimeMillis();
            // The sgid comes from the counter and overrides any the client sent; all members get
            // the group's makeTime.
            g.setSgid(++lastSgid);
            g.setMakeTime(now);
            for (MemberBean m : g.getListMember()) m.setMakeTime(now);
            groups.put(g.getGroupNo(), g);
            return ok(1, String.valueOf(g.getSgid()));
        });
        // Join: the same GroupBean as a create (number, password, aid, nickname, the joiner as the only member).
        page(APP + "joinGroup.jsp", req -> {
            GroupBean in = JSON.parseObject(req.text(), GroupBean.class);
            GroupBean g = groups.get(in.getGroupNo());
            // A wrong number or password, or no member list, answers err 11; an empty member list
            // throws at get(0) and becomes err 1.
            if (g == null || !g.getPassword().equals(in.getPassword()) || in.getListMember() == null) return reply(11, WRONG, 0);
            MemberBean me = in.getListMember().get(0);
            // Joining again changes nothing: rno 0 with the sgid, and the member is not added a
            // second time.
            if (member(g, me.getAid()) != null) return ok(0, String.valueOf(g.getSgid()));
            me.setMakeTime(System.currentTimeMillis());
            g.getListMember().add(me);
            return ok(1, String.valueOf(g.getSgid()));
        });
        page(APP + "deleteGroup.jsp", req -> {
            // p decrypts to aid<:>groupNo<:>password; this page uses no further field.
            String[] f = req.dec("p", "<:>");
            GroupBean g = checked(f);
            if (g == null) return reply(11, WRONG, 0);
            // Only the aid stored on the GroupBean may delete it; other members get err 12.
            if (!g.getAid().equals(f[0])) return reply(12, "Only the group owner may delete the group.", 0);
            groups.remove(g.getGroupNo());
            return ok(1, "");
        });
        page(APP + "editGroup.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            GroupBean g = checked(f);
            if (g == null) return reply(11, WRONG, 0);
            if (!g.getAid().equals(f[0])) return reply(12, "Only the group owner may rename the group.", 0);
            // f[3] is the new group name.
            g.setGroupName(f[3]);
            return ok(1, "");
        });
        page(APP + "deleteMember.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            GroupBean g = checked(f);
            if (g == null) return reply(11, WRONG, 0);
            // Allowed when the caller owns the group or names themselves in f[3]. E.g. owner A
            // removing B passes, B removing B passes, C removing B gets err 12.
            if (!g.getAid().equals(f[0]) && !f[3].equals(f[0])) return reply(12, NOT_ALLOWED, 0);
            MemberBean m = member(g, f[3]);
            // rno 1 when a member was removed, and 0 when that aid was not in the group.
            return ok(m != null && g.getListMember().remove(m) ? 1 : 0, "");
        });
        page(APP + "editMember.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            GroupBean g = checked(f);
            if (g == null) return reply(11, WRONG, 0);
            if (!g.getAid().equals(f[0]) && !f[3].equals(f[0])) return reply(12, NOT_ALLOWED, 0);
            MemberBean m = member(g, f[3]);
            // f[4] is the member's new name; an aid that is not in the group answers rno 0 and
            // changes nothing.
            if (m != null) m.setMyName(f[4]);
            return ok(m != null ? 1 : 0, "");
        });
    }

    // ---- routes, shares, stars, reviews, markers ----

    /** Stores an uploaded BusRouteBean or SharedRouteBean as it came ("pts" untouched); the same aid+rid keeps its srid. */
    static long store(JSONObject r) {
        // Reuses the srid of a stored route with the same aid and rid, the last such match in
        // order if there are several. Without a rid key, every upload gets a new srid.
        long srid = -1;
        for (JSONObject old : routes.values()) {
            if (r.containsKey("rid") && old.getString("aid") != null && old.getString("aid").equals(r.getString("aid"))
                    && old.getLongValue("rid") == r.getLongValue("rid")) srid = old.getLongValue("srid");
        }
        if (srid < 0) srid = ++lastSrid;
        // Overwrites any srid the client sent.
        r.put("srid", srid);
        // The photo store keeps each photo under the Qiniu key aid/takeTime, so the list names it by its take time.
        JSONArray phl = r.getJSONArray("phl");
        // A photo entry without tkt gets a null pth.
        for (int i = 0; phl != null && i < phl.size(); i++) phl.getJSONObject(i).put("pth", phl.getJSONObject(i).getString("tkt"));
        // Replacing an existing srid keeps its place in the LinkedHashMap, and shares, stars and
        // reviews stay attached because they are keyed by srid.
        routes.put(srid, r);
        return srid;
    }

    static JSONObject route(long srid) {
        JSONObject r = routes.get(srid);
        // Every page that looks a route up here fails with err 1 for an unknown srid, which is why
        // several pages call it only to validate.
        if (r == null) throw new IllegalArgumentException("No route " + srid);
        return r;
    }

    static int starsOf(long srid) {
        int n = 0;
        // E.g. three up votes and one down give 2; a route with no votes gives 0.
        for (int s : stars.getOrDefault(srid, new HashMap<>()).values()) n += s;
        return n;
    }

    static int sharesOf(long srid) {
        int n = 0;
        // Counts every group the route is shared with, the sgid 0 share included.
        for (JSONObject s : shares) if (s.getLongValue("srid") == srid) n++;
        return n;
    }

    /** The LocationBean array inside a "pts" blob: ISO-8859-1 chars -> gzip bytes -> JSON. */
    static JSONArray points(String pts) throws Exception {
        // A null or empty blob gives an empty array, so callers can filter without a check.
        if (pts == null || pts.isEmpty()) return new JSONArray();
        // pts carries the gzip bytes as one char per byte; ISO-8859-1 maps chars 0-255 back to the
        // same bytes, which UTF-8 would not.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(pts.getBytes(StandardCharsets.ISO_8859_1)))) {
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static {
        page(APP + "uploadBusRoute.jsp", req -> {
            JSONObject r = JSON.parseObject(req.text());
            JSONObject echo = new JSONObject();
            // The reply pairs the client's rid with the srid assigned by store.
            echo.put("rid", r.get("rid"));
            echo.put("srid", store(r));
            return ok(1, echo);
        });
        // The same store, but msg is the bare srid text.
        page(APP + "uploadRouteToShare.jsp", req -> ok(1, String.valueOf(store(JSON.parseObject(req.text())))));
        page(APP + "shareRouteWithGroup.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            // p decrypts to srid<:>sgid.
            long srid = Long.parseLong(f[0]), sgid = Long.parseLong(f[1]);
            // Called only so that an unknown srid fails with err 1.
            route(srid);
            // sgid 0 counts as a known target with no group behind it; any other sgid must match
            // an existing group, else err 4.
            boolean known = sgid == 0;
            for (GroupBean g : groups.values()) known |= g.getSgid() == sgid;
            if (!known) return reply(4, "No group " + sgid, 0);
            // Sharing the same pair again is not an error: it answers rno 0 and keeps the first
            // sht.
            for (JSONObject s : shares) {
                if (s.getLongValue("srid") == srid && s.getLongValue("sgid") == sgid) return ok(0, "Already shared.");
            }
            JSONObject s = new JSONObject();
            s.put("srid", srid);
            s.put("sgid", sgid);
            s.put("sht", System.currentTimeMillis());
            shares.add(s);
            return ok(1, "");
        });
        page(APP + "downloadGroupRoutes.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            // p decrypts to sgid<:>since, with since in milliseconds; only shares strictly newer
            // are listed, so passing the last sht seen returns just the new ones.
            long sgid = Long.parseLong(f[0]), since = Long.parseLong(f[1]);
            JSONArray list = new JSONArray();
            for (int i = shares.size() - 1; i >= 0; i--) {   // newest first
                JSONObject s = shares.get(i);
                if (s.getLongValue("sgid") != sgid || s.getLongValue("sht") <= since) continue;
                // Cloned so that the removals below leave the stored route whole.
                JSONObject r = (JSONObject) route(s.getLongValue("srid")).clone();
                // Drops the bulky and per-user fields; points, stops and markers come from
                // downloadGroupRouteDetail instead.
                for (String big : new String[]{"pts", "mkl", "stl", "phl", "ltl", "rid", "slt", "upn", "dwn", "mnm", "lsn"}) r.remove(big);
                // Merges in the share's srid, sgid and sht, so each entry says when it was shared.
                r.putAll(s);
                list.add(r);
            }
            return ok(list.size(), list);
        });
        page(APP + "getStarsReviews.jsp", req -> {
            // One entry per route shared with group gi: sid is the srid, str the star sum, rvw the
            // review count and shr the number of groups sharing it.
            long sgid = req.num("gi");
            JSONArray list = new JSONArray();
            for (JSONObject s : shares) {
                if (s.getLongValue("sgid") != sgid) continue;
                long srid = s.getLongValue("srid");
                JSONObject o = new JSONObject();
                o.put("sid", srid);
                o.put("str", starsOf(srid));
                o.put("rvw", reviews.getOrDefault(srid, new ArrayList<>()).size());
                o.put("shr", sharesOf(srid));
                list.add(o);
            }
            return ok(list.size(), list);
        });
        // Returns the stored route whole, pts included, for srid ri, with no group or author
        // check.
        page(APP + "getSharedRouteDetail.jsp", req -> ok(1, route(req.num("ri"))));
        page(APP + "downloadGroupRouteDetail.jsp", req -> {
            String[] f = req.dec("p", "<:>");
            // p decrypts to aid<:>sgid<:>srid<:>begin<:>end, with begin and end in milliseconds.
            long sgid = Long.parseLong(f[1]), srid = Long.parseLong(f[2]), begin = Long.parseLong(f[3]), end = Long.parseLong(f[4]);
            JSONObject r = route(srid);
            boolean shared = false;
            for (JSONObject s : shares) shared |= s.getLongValue("srid") == srid && s.getLongValue("sgid") == sgid;
            GroupBean g = null;
            for (GroupBean x : groups.values()) if (x.getSgid() == sgid) g = x;
            // Needs a share of this route with this group, and for any sgid other than 0 the
            // caller must also be a member; a public (sgid 0) share needs no membership. Failing
            // either gives err 12.
            if (!shared || (sgid != 0 && (g == null || member(g, f[0]) == null))) return reply(12, "Not shared with you.", 0);
            JSONArray ltl = new JSONArray();
            // Keeps points with tm inside [begin, end] inclusive, where a bound of 0 or less is
            // open; e.g. begin 0 and end 5000 keep every point up to tm 5000.
            for (Object o : points(r.getString("pts"))) {
                long t = ((JSONObject) o).getLongValue("tm");
                if ((begin <= 0 || t >= begin) && (end <= 0 || t <= end)) ltl.add(o);
            }
            JSONObject d = new JSONObject();
            d.put("srid", srid);
            d.put("sgid", sgid);
            d.put("stl", r.get("stl"));
            d.put("mkl", r.get("mkl"));
            d.put("ltl", ltl);
            return ok(1, d);
        });
        page(APP + "uploadGroupRouteStar.jsp", req -> {
            long srid = req.num("ri");
            route(srid);
            // ai is the voter; st > 0 counts as +1 and anything else, 0 included, as -1. rno is
            // the new total.
            stars.computeIfAbsent(srid, k -> new HashMap<>()).put(req.q.get("ai"), req.num("st") > 0 ? 1 : -1);
            return ok(starsOf(srid), "");
        });
        page(APP + "deleteMySharedRoute.jsp", req -> {
            long srid = req.num("ri");
            // Only the route's author aid may delete it; the delete also drops its shares, reviews
            // and stars.
            if (!req.q.get("ai").equals(route(srid).getString("aid"))) return reply(12, "Only the author may delete the route.", 0);
            routes.remove(srid);
            shares.removeIf(s -> s.getLongValue("srid") == srid);
            reviews.remove(srid);
            stars.remove(srid);
            return ok(1, "");
        });
        page(APP + "renameSharedRoute.jsp", req -> {
            JSONObject r = route(req.num("ri"));
            // Here the caller's aid comes in im, not ai; nm and dc replace the name and
            // description and become null when absent.
            if (!req.q.get("im").equals(r.getString("aid"))) return reply(12, "Only the author may rename the route.", 0);
            r.put("rnm", req.q.get("nm"));
            r.put("dsc", req.q.get("dc"));
            return ok(1, "");
        });
        page(APP + "getSharedRouteReviews.jsp", req -> {
            // mt is optional; only reviews with mkt strictly after it are returned, all of them
            // when it is absent.
            long since = req.q.containsKey("mt") ? req.num("mt") : 0;
            JSONArray list = new JSONArray();
            for (JSONObject r : reviews.getOrDefault(req.num("ri"), new ArrayList<>())) if (r.getLongValue("mkt") > since) list.add(r);
            return ok(list.size(), list);
        });
        page(APP + "uploadGroupRouteReview.jsp", req -> {
            JSONObject r = JSON.parseObject(req.text());
            // The review's sid is the srid, so an unknown route fails before anything is stored;
            // rno is that route's review count after adding.
            route(r.getLongValue("sid"));
            List<JSONObject> list = reviews.computeIfAbsent(r.getLongValue("sid"), k -> new ArrayList<>());
            list.add(r);
            return ok(list.size(), "");
        });
        page(APP + "shareMarkersToGroup.jsp", req -> {
            // The body is an array of markers, each tagged with the sender's ai and nn from the
            // query; an element that is not an object throws on the cast, and the markers added
            // before it stay stored.
            JSONArray in = JSON.parseArray(req.text());
            List<JSONObject> list = markers.computeIfAbsent(req.num("gi"), k -> new ArrayList<>());
            for (Object o : in) {
                JSONObject m = (JSONObject) o;
                m.put("aid", req.q.get("ai"));
                m.put("nn", req.q.get("nn"));
                list.add(m);
            }
            return ok(in.size(), "");
        });
    }

    // ---- live positions, payments ----

    static {
        page(APP + "doLiveBroadcast.jsp", req -> {
            // d decrypts to aid,bt[,itv]: the aid, the broadcast's bt, and an optional itv that
            // defaults to 60.
            String[] f = req.dec("d", ",");
            // do=1 starts or restarts the broadcast; any other value stops it.
            if ("1".equals(req.q.get("do"))) {
                JSONObject b = new JSONObject();
                b.put("aid", f[0]);
                b.put("bt", Long.parseLong(f[1]));
                b.put("itv", f.length > 2 ? Integer.parseInt(f[2]) : 60);
                broadcasts.put(f[0], b);
                return ok(1, b);
            }
            // Stopping answers rno 1 only if a broadcast was running; stored positions stay, but
            // the live page shows none, since it looks the broadcast up first.
            return ok(broadcasts.remove(f[0]) != null ? 1 : 0, "");
        });
        page(APP + "uploadLivePosition.jsp", req -> {
            JSONObject b = broadcasts.get(req.q.get("ai"));
            // Accepted only for the aid's current broadcast with a matching bt, so positions for
            // an ended or replaced broadcast get err 13; rno is the count stored for this
            // broadcast.
            if (b == null || b.getLongValue("bt") != req.num("bt")) return reply(13, "No such live broadcast.", 0);
            List<JSONObject> list = positions.computeIfAbsent(req.q.get("ai") + "," + req.q.get("bt"), k -> new ArrayList<>());
            list.add(JSON.parseObject(req.text()));
            return ok(list.size(), "");
        });
        // The page a broadcast's recipients open: the positions received so far, newest last.
        page("br.sharelocation.example/liveb.html", req -> {
            // a is the broadcaster's aid; with no running broadcast the page lists nothing.
            JSONObject b = broadcasts.get(req.q.get("a"));
            req.type = "text/html; charset=utf-8";
            StringBuilder sb = new StringBuilder("<html><body><h1>Live positions</h1><ol>");
            if (b != null) {
                for (JSONObject p : positions.getOrDefault(b.getString("aid") + "," + b.getLongValue("bt"), new ArrayList<>())) {
                    sb.append("<li>").append(p.get("lat")).append(",").append(p.get("lng")).append(" at ").append(p.get("tm")).append("</li>");
                }
            }
            return sb.append("</ol>").append(b == null ? "No live broadcast." : "").append("</body></html>").toString();
        });
        page(APP + "uploadPayment.jsp", req -> {
            // Keeps the whole query map; rno counts the payments stored so far with the same ai,
            // this one included.
            payments.add(req.q);
            int n = 0;
            for (Map<String, String> p : payments) if (p.get("ai") != null && p.get("ai").equals(req.q.get("ai"))) n++;
            return ok(n, "");
        });
    }

    // ---- Qiniu token, upload and the photo store ----

    static String sign(String data) throws Exception {
        // HMAC-SHA1 under the server's own key, in URL-safe Base64 with padding; token and
        // qiniuUpload both use it, so a token verifies only on the server that made it.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("RouteServer".getBytes(), "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The token the Qiniu SDK parses: accessKey:sign:urlsafe-base64({"scope","deadline"}), valid one hour. */
    static String token() throws Exception {
        // Ordered JSON keeps the policy text stable: scope first, then deadline in Unix seconds
        // one hour ahead.
        JSONObject policy = new JSONObject(true);
        policy.put("scope", "photos");
        policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The access-key part is a fixed name that qiniuUpload does not check; it checks only the
        // signature and the deadline.
        return "routeserver:" + sign(encoded) + ":" + encoded;
    }

    /** Qiniu form upload (fields token, key, file): stored under key when the token is ours and unexpired. */
    static Object qiniuUpload(Req req) throws Exception {
        Map<String, byte[]> form = multipart(req);
        // A missing token becomes "", which splits into a single field and fails the length check
        // with 401.
        String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
        String[] t = token.split(":");
        // Every upload reply carries a fresh request id, the 401 included.
        req.headers.put("X-Reqid", "routeserver-" + System.nanoTime());
        // Three checks: three colon-separated parts, a signature equal to a fresh HMAC of the
        // policy part, and a deadline not yet past. E.g. a token made 3601 s ago fails on its
        // deadline.
        if (t.length != 3 || !sign(t[2]).equals(t[1])
                || JSON.parseObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getLongValue("deadline") < System.currentTimeMillis() / 1000) {
            // A failure here uses a Qiniu-style error body and a real 401 instead of the app
            // envelope.
            req.status = 401;
            return "{\"error\":\"bad token\"}";
        }
        // A form without a key part throws here and becomes err 1.
        String key = new String(form.get("key"), StandardCharsets.UTF_8);
        photos.put(key, form.get("file"));
        JSONObject o = new JSONObject();
        o.put("key", key);
        // hash is Arrays.hashCode over the file bytes, written in hex.
        o.put("hash", Integer.toHexString(java.util.Arrays.hashCode(form.get("file"))));
        return o.toJSONString();
    }

    /** Splits a multipart/form-data body into its named parts. */
    static Map<String, byte[]> multipart(Req req) {
        // The boundary is the header text after boundary= with quotes removed, prefixed with "--"
        // as it appears in the body.
        String boundary = "--" + req.contentType.substring(req.contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so binary file parts survive the string
        // split unchanged.
        String all = new String(req.body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // Splitting gives the preamble, each part and the closing "--" tail; pieces with no blank
        // line, or no name= before it, are skipped.
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            // The part body starts after the blank line and loses the CRLF that comes before the
            // next boundary.
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            // The first name=" in the part gives its name, up to the next quote; a repeated name
            // keeps the last part.
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static {
        // msg is the token string itself.
        page(APP + "getUploadToken.jsp", req -> ok(1, token()));
    }

    /** GET /photos.example/<aid>/<path>: the photo stored under the Qiniu key aid/path (the imageView2 query is ignored). */
    static Object photo(Req req) {
        // The key is the path after the host, e.g. photos.example/a1/1700 reads key a1/1700; the
        // query is not part of req.path.
        byte[] b = photos.get(req.path.substring("photos.example/".length()));
        if (b == null) {
            req.status = 404;
            return reply(404, "No photo", 0);
        }
        // Always labelled image/jpeg, whatever bytes were uploaded.
        req.type = "image/jpeg";
        return b;
    }

    // ---- other hosts: geocoding, directions, feedback ----

    /** Countries by bounding box {south, west, north, east}; the first box holding the point wins. */
    static final Object[][] COUNTRIES = {
            {"GB", "United Kingdom", 49.9, -8.2, 60.9, 1.8}, {"FR", "France", 42.3, -4.8, 51.1, 8.2},
            {"DE", "Germany", 47.3, 5.9, 55.1, 15.0}, {"ES", "Spain", 36.0, -9.3, 43.8, 3.3},
            {"IT", "Italy", 36.6, 6.6, 47.1, 18.5}, {"JP", "Japan", 24.0, 123.0, 45.6, 146.0},
            {"TW", "Taiwan", 21.9, 120.0, 25.3, 122.0}, {"HK", "Hong Kong", 22.15, 113.83, 22.56, 114.41},
            {"CN", "China", 18.2, 73.5, 53.6, 134.8}, {"IN", "India", 6.7, 68.1, 35.5, 97.4},
            {"AU", "Australia", -43.7, 113.3, -10.7, 153.6}, {"CA", "Canada", 49.0, -141.0, 83.1, -52.6},
            {"US", "United States", 24.5, -125.0, 49.0, -66.9}, {"MX", "Mexico", 14.5, -117.1, 32.7, -86.7},
            {"BR", "Brazil", -33.8, -73.99, 5.3, -34.8},
    };

    /**
     * Parses "lat,lng" with spaces allowed around each number; text after a second comma is
     * ignored.
     */
    static double[] latLng(String text) {
        String[] ll = text.split(",");
        return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
    }

    static String loc(String tag, double[] p) {
        return "<" + tag + "><lat>" + p[0] + "</lat><lng>" + p[1] + "</lng></" + tag + ">";
    }

    static double metres(double[] a, double[] b) {
        // Haversine distance on a sphere of radius 6371 km; e.g. 0,0 to 0,1 gives about 111195 m.
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline of the two points (1e-5 degrees, zig-zag, 5-bit chunks + 63). */
    static String polyline(double[] a, double[] b) {
        // E.g. a first latitude of 38.5 gives 3850000, which zig-zag doubles to 7700000 and the
        // loop emits low 5 bits first as _p~iF.
        StringBuilder sb = new StringBuilder();
        // Deltas are taken per coordinate from the previous point, so the second point is encoded
        // as its difference from the first.
        long[] last = {0, 0};
        for (double[] p : new double[][]{a, b}) {
            for (int i = 0; i < 2; i++) {
                long v = Math.round(p[i] * 1e5), d = v - last[i];
                last[i] = v;
                // Zig-zag: shift left by one and invert when negative, so the low bit marks the
                // sign; e.g. -1 becomes 1 and 1 becomes 2.
                d = d < 0 ? ~(d << 1) : d << 1;
                // Every chunk but the last carries 0x20 as a continuation flag, and adding 63
                // keeps each char printable.
                while (d >= 0x20) {
                    sb.append((char) ((0x20 | (d & 0x1f)) + 63));
                    d >>= 5;
                }
                sb.append((char) (d + 63));
            }
        }
        return sb.toString();
    }

    static {
        page("maps.googleapis.com/maps/api/geocode/json", req -> {
            // latlng is required; without it the split throws and the reply is an err 1 envelope,
            // not a Google-style status.
            String[] ll = req.q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
            JSONObject o = new JSONObject(true);
            JSONArray results = new JSONArray();
            // Order matters: Hong Kong and Taiwan come before the China box that also covers them,
            // and the loop stops at the first hit. E.g. 22.3,114.2 lies in both the HK and CN
            // boxes and gives HK.
            for (Object[] c : COUNTRIES) {
                if (lat >= (double) c[2] && lng >= (double) c[3] && lat <= (double) c[4] && lng <= (double) c[5]) {
                    JSONObject comp = new JSONObject(true);
                    comp.put("long_name", c[1]);
                    comp.put("short_name", c[0]);
                    comp.put("types", new String[]{"country", "political"});
                    JSONObject r = new JSONObject(true);
                    r.put("address_components", new JSONObject[]{comp});
                    r.put("formatted_address", c[1]);
                    results.add(r);
                    break;
                }
            }
            o.put("results", results);
            // A point outside every box gives an empty results array with ZERO_RESULTS.
            o.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
            return o.toJSONString();
        });
        // Directions: straight legs origin -> waypoints -> destination, one step each, timed at the mode's speed.
        page("maps.googleapis.com/maps/api/directions/xml", req -> {
            List<double[]> stops = new ArrayList<>();
            stops.add(latLng(req.q.get("origin")));
            if (req.q.containsKey("waypoints")) {
                // Drops the optimize: entry and keeps the waypoints in the order given, with no
                // reordering.
                for (String w : req.q.get("waypoints").split("\\|")) if (!w.startsWith("optimize:")) stops.add(latLng(w));
            }
            stops.add(latLng(req.q.get("destination")));
            // Driving and every other mode use 11.1 m/s; e.g. 1000 m walking takes round(1000 /
            // 1.4) = 714 s.
            double speed = "walking".equals(req.q.get("mode")) ? 1.4 : "bicycling".equals(req.q.get("mode")) ? 4.2 : 11.1;   // m/s
            req.type = "application/xml; charset=utf-8";
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route>");
            // The bounds start inverted (south 90, north -90, and so on), so the first point sets
            // them.
            double s = 90, w = 180, n = -90, e = -180;
            for (int i = 0; i + 1 < stops.size(); i++) {
                double[] a = stops.get(i), b = stops.get(i + 1);
                // Each leg's distance is the great-circle length rounded to metres; only per-leg
                // amounts are written, with no route total.
                long m = Math.round(metres(a, b)), t = Math.round(m / speed);
                String amounts = "<duration><value>" + t + "</value></duration><distance><value>" + m + "</value></distance>";
                sb.append("<leg><step>").append(loc("start_location", a)).append(loc("end_location", b))
                        .append("<polyline><points>").append(polyline(a, b)).append("</points></polyline>")
                        .append(amounts).append("</step>").append(amounts).append("</leg>");
                for (double[] p : new double[][]{a, b}) {
                    s = Math.min(s, p[0]); w = Math.min(w, p[1]); n = Math.max(n, p[0]); e = Math.max(e, p[1]);
                }
            }
            return sb.append("<bounds>").append(loc("southwest", new double[]{s, w})).append(loc("northeast", new double[]{n, e}))
                    .append("</bounds></route></DirectionsResponse>").toString();
        });
        // The feedback page the app's FeedbackFragment calls; its reply is {"total":1} when the feedback was kept.
        page("www.feedback.example/z3/jsp2/androidFeedback.jsp", req -> {
            String fb = req.q.get("fb");
            // A blank or missing fb is not kept and answers total 0.
            if (fb == null || fb.trim().isEmpty()) return "{\"total\":0}";
            // Keeps the request's whole query map.
            feedbacks.add(req.q);
            return "{\"total\":1}";
        });
    }
}
