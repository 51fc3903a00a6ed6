// Small replacement of the Google Classroom server, for tests: courses, announcements and course work kept in
// memory, served on loopback as JSON to the real google-api-services-classroom client. start() binds a free
// loopback port and sets the system property classroom.rootUrl, which the GoogleAccountCredential stand-in
// sends every request to. One teacher: teacherId is accepted and every course is theirs. setAccessGranted(false)
// makes it answer every call 401 UNAUTHENTICATED, as Google does for an account that has not granted the scopes.
package classroomserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.classroom.model.Announcement;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class ClassroomServer {
    public static final String ROOT_URL_PROPERTY = "classroom.rootUrl";
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final List<Course> courses = new ArrayList<>();
    private static final List<Announcement> announcements = new ArrayList<>();
    private static final List<CourseWork> courseWork = new ArrayList<>();
    private static HttpServer server;
    private static int nextId = 1;
    private static boolean accessGranted = true;

    private ClassroomServer() {
    }

    /** Starts empty on a free loopback port and points classroom.rootUrl at it; returns that URL. */
    public static String start() throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/courses", ClassroomServer::handle);
        server.start();
        String rootUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        System.setProperty(ROOT_URL_PROPERTY, rootUrl);
        return rootUrl;
    }

    /** Stops the server, clears classroom.rootUrl and forgets everything kept. */
    public static void stop() {
        if (server != null) server.stop(0); // outside the lock: it waits for a running handler
        server = null;
        System.clearProperty(ROOT_URL_PROPERTY);
        synchronized (ClassroomServer.class) {
            accessGranted = true;
            courses.clear();
            announcements.clear();
            courseWork.clear();
        }
    }

    /** Adds a course of the signed-in teacher; courseState e.g. "ACTIVE" or "ARCHIVED". */
    public static synchronized Course addCourse(String name, String courseState) {
        Course course = new Course().setId(String.valueOf(nextId++)).setName(name).setCourseState(courseState).setOwnerId("me");
        courses.add(course);
        return course;
    }

    /** False: every call is answered 401, until set back or the server is stopped. */
    public static synchronized void setAccessGranted(boolean granted) {
        accessGranted = granted;
    }

    public static synchronized List<Announcement> getAnnouncements() {
        return new ArrayList<>(announcements);
    }

    public static synchronized List<CourseWork> getCourseWork() {
        return new ArrayList<>(courseWork);
    }

    /**
     * Requests are never checked for credentials, and only the accessGranted flag produces a 401,
     * unlike the real Classroom service, which rejects requests that lack a valid token.
     */
    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/"); // "", "v1", "courses", id, kind
            String method = exchange.getRequestMethod();
            if (!accessGranted) {
                GenericJson error = new GenericJson();
                error.set("error", new GenericJson().set("code", 401).set("message", "Request is missing required authentication credential.").set("status", "UNAUTHENTICATED"));
                send(exchange, 401, error);
            } else if (path.length == 3 && method.equals("GET")) {
                send(exchange, 200, listCourses(exchange.getRequestURI().getRawQuery()));
            } else if (path.length == 5 && method.equals("POST") && courses.stream().anyMatch(c -> c.getId().equals(path[3]))) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
                String id = String.valueOf(nextId++);
                if (path[4].equals("announcements")) {
                    // Only id and courseId are filled in, unlike the real service, which also
                    // records fields such as the creation time.
                    Announcement a = JSON.fromInputStream(body, StandardCharsets.UTF_8, Announcement.class).setId(id).setCourseId(path[3]);
                    announcements.add(a);
                    send(exchange, 200, a);
                } else if (path[4].equals("courseWork")) {
                    CourseWork w = JSON.fromInputStream(body, StandardCharsets.UTF_8, CourseWork.class).setId(id).setCourseId(path[3]);
                    courseWork.add(w);
                    send(exchange, 200, w);
                } else {
                    notFound(exchange);
                }
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** Query: pageSize (0 or absent: all), pageToken (the start index), teacherId, courseStates (repeatable). */
    private static ListCoursesResponse listCourses(String query) {
        // pageToken here is a plain index into the matching list, unlike the real service's opaque
        // tokens.
        int pageSize = 0, start = 0;
        List<String> states = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("pageSize")) pageSize = Integer.parseInt(value);
            else if (kv[0].equals("pageToken")) start = Integer.parseInt(value);
            else if (kv[0].equals("courseStates")) states.add(value);
        }
        List<Course> matching = new ArrayList<>();
        for (Course c : courses) if (states.isEmpty() || states.contains(c.getCourseState())) matching.add(c);
        int end = pageSize > 0 ? Math.min(matching.size(), start + pageSize) : matching.size();
        ListCoursesResponse response = new ListCoursesResponse();
        if (start < end) response.setCourses(new ArrayList<>(matching.subList(start, end)));
        if (end < matching.size()) response.setNextPageToken(String.valueOf(end));
        return response;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        GenericJson error = new GenericJson();
        error.set("error", new GenericJson().set("code", 404).set("message", "Requested entity was not found.").set("status", "NOT_FOUND"));
        send(exchange, 404, error);
    }

    private static void send(HttpExchange exchange, int status, GenericJson json) throws IOException {
        byte[] bytes = JSON.toByteArray(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
