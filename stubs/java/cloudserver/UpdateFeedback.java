/*
 * Update and feedback part of the cloud server stand-in.
 * The release it offers is the one written in upgrade.properties in the server's folder
 * (currentVersion, file, isForce: Y/N); a client whose panVersion differs from currentVersion is
 * offered it (the client compares versions the same way) and the file is served for the download.
 * Feedback is kept in feedback.txt in the same folder, one line per message, and printed.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UpdateFeedback {

    private final File release;
    private final File feedback;

    UpdateFeedback(CloudServer server) {
        release = new File(server.dir, "upgrade.properties");
        feedback = new File(server.dir, "feedback.txt");
        server.route("/cloud-api/version/upgrade", this::upgrade);
        server.route("/cloud-api/version/download", this::download);
        server.route("/cloud-api/feedback/submit", this::feedback);
    }

    /** Gives the server a release: its version, its file and whether it must be taken. */
    public static void release(CloudServer server, String version, File file, boolean force) throws IOException {
        Properties p = new Properties();
        p.setProperty("currentVersion", version);
        p.setProperty("file", file.getAbsolutePath());
        p.setProperty("isForce", force ? "Y" : "N");
        try (OutputStream out = new FileOutputStream(new File(server.dir, "upgrade.properties"))) {
            p.store(out, "release offered by /cloud-api/version/upgrade");
        }
    }

    /** The feedback the server has received, oldest first. */
    public static List<String> received(CloudServer server) throws IOException {
        File file = new File(server.dir, "feedback.txt");
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private Properties release() throws IOException {
        Properties p = new Properties();
        if (release.exists()) {
            try (InputStream in = new FileInputStream(release)) {
                p.load(in);
            }
        }
        return p;
    }

    private void upgrade(HttpExchange exchange) throws IOException {
        Map<String, String> params = CloudServer.params(exchange.getRequestURI().getRawQuery());
        String panVersion = params.get("panVersion");
        if (params.get("platform") == null || panVersion == null) {
            reply(exchange, "{\"result\":\"1\",\"msg\":\"platform and panVersion are required\"}");
            return;
        }
        Properties p = release();
        String current = p.getProperty("currentVersion");
        if (current == null || current.equals(panVersion)) {
            reply(exchange, "{\"result\":\"0\",\"msg\":\"\",\"data\":{\"upgrade\":\"N\"}}");
        } else {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/cloud-api/version/download";
            reply(exchange, "{\"result\":\"0\",\"msg\":\"\",\"data\":{\"upgrade\":\"Y\",\"version\":{\"isForce\":\""
                    + p.getProperty("isForce", "N") + "\",\"currentVersion\":\"" + current + "\",\"downloadUrl\":\""
                    + url + "\"}}}");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = release().getProperty("file");
        if (path == null || !new File(path).isFile()) {
            CloudServer.reply(exchange, 404, "text/plain", "no release file");
            return;
        }
        CloudServer.reply(exchange, 200, "application/vnd.android.package-archive",
                Files.readAllBytes(new File(path).toPath()));
    }

    private synchronized void feedback(HttpExchange exchange) throws IOException {
        Map<String, String> form = CloudServer.params(new String(CloudServer.body(exchange), StandardCharsets.UTF_8));
        String content = form.get("content");
        if (content == null || content.isEmpty()) {
            reply(exchange, "{\"result\":\"1\",\"msg\":\"empty feedback\"}");
            return;
        }
        String line = "type=" + form.get("type") + " from=" + form.get("userName") + " userId=" + form.get("userId")
                + " content=" + content.replace("\n", "\\n");
        Files.write(feedback.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        System.out.println("Feedback received: " + line);
        reply(exchange, "{\"result\":\"0\",\"msg\":\"\"}");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        CloudServer.reply(exchange, 200, "application/json;charset=UTF-8", json);
    }
}
