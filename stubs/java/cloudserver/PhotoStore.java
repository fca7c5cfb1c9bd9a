/*
 * Photo and storage part of the cloud server stand-in: the upload handshake (uploadfile), the raw
 * multipart upload it points to (bpupload), the paged photo list, download links, the photos'
 * bytes and thumbnails, and the user's storage quota. Photos are kept per user under
 * photos/<user>/ in the server's folder, with their details in index.properties. A photo's place
 * on the phone is taken from the file path its PictureSync record (SyncStore) carries.
 * Requests without a session get the answer the app reads as a session that ran out; the bytes and
 * thumbnails are fetched by a random key, as the links handed out name them.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PhotoStore {

    /** Every user's cloud space: 5 GB. */
    static final long QUOTA = 5L * 1024 * 1024 * 1024;
    private static final String SESSION_OUT = "{\"result\":\"1\",\"errorCode\":\"cloudsync.2.userLogInOutOfTime\","
            + "\"msg\":\"cloudsync.2.userLogInOutOfTime\"}";
    private static final String FILES = "/cloud-api/files/";

    private final CloudServer server;
    /** requestId -> {user, sha1, file name} of an upload announced by uploadfile */
    private final Map<String, String[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    PhotoStore(CloudServer server) {
        this.server = server;
        server.route("/cloudsync-transport/transport/mobile/uploadfile", this::uploadFile);
        server.route("/bpupload/", this::upload);
        server.route("/cloud-api/pic/queryPicsOfPage", this::page);
        server.route(FILES + "downloadSal", this::downloadLink);
        server.route(FILES + "object/", this::object);
        server.route(FILES + "thumbnail/", this::thumbnail);
        server.route("/cloud-api/user/getuserstorage", this::storage);
        server.accounts.counter("picCount", this::count);
    }

    /** Form userId, sha1 ("<sha1>_<user>"), fileName, fileSize: says whether the bytes are needed, and where. */
    private void uploadFile(HttpExchange exchange) throws IOException {
        String user = server.accounts.userOf(exchange);
        Map<String, String> form = CloudServer.params(new String(CloudServer.body(exchange), StandardCharsets.UTF_8));
        if (user == null) {
            reply(exchange, SESSION_OUT);
            return;
        }
        String sha1 = String.valueOf(form.get("sha1")).split("_")[0];
        synchronized (this) {
            if (idOf(index(user), "sha1", sha1) != null) {
                reply(exchange, "{\"result\":\"0\",\"data\":{\"needUpload\":\"false\"}}");
                return;
            }
            String requestId = newKey();
            uploads.put(requestId, new String[] { user, sha1, form.get("fileName") });
            reply(exchange, "{\"result\":\"0\",\"data\":{\"needUpload\":\"true\",\"uploadIp\":" + q(server.address())
                    + ",\"range\":\"0\",\"callbackUri\":" + q("http://" + server.address() + "/bpupload/done")
                    + ",\"requestId\":" + q(requestId) + ",\"bucketName\":" + q("photos" + user)
                    + ",\"salAccessKeyId\":\"standin\"}}");
        }
    }

    /**
     * The multipart POST to /bpupload/{bucket}/{file name}: req_params ("key*value,...") names the
     * announced upload and the object's SHA-1; the file part's bytes are kept when they have it, under
     * the SHA-1 announced (the photo's, which a compressed copy's object does not share).
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body
        String body = new String(CloudServer.body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, String> reqParams = new HashMap<>();
        byte[] bytes = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            int end = part.lastIndexOf("\r\n");
            if (start < 0 || end < start + 4) {
                continue;
            }
            String headers = part.substring(0, start);
            String content = part.substring(start + 4, end);
            if (headers.contains("filename=")) {
                bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"req_params\"")) {
                for (String pair : content.split(",")) {
                    String[] kv = pair.split("\\*", 2);
                    reqParams.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        String[] announced;
        synchronized (this) {
            announced = uploads.get(reqParams.get("requestId"));
        }
        if (announced == null || bytes == null || !sha1(bytes).equals(reqParams.get("objectSha1"))) {
            CloudServer.reply(exchange, 400, "text/plain", "unknown upload or damaged file");
            return;
        }
        synchronized (this) {
            uploads.remove(reqParams.get("requestId"));
            Properties index = index(announced[0]);
            if (idOf(index, "sha1", announced[1]) == null) {
                String id = String.valueOf(Integer.parseInt(index.getProperty("last", "0")) + 1);
                Files.write(new File(folder(announced[0]), id).toPath(), bytes);
                index.setProperty("last", id);
                index.setProperty(id + ".sha1", announced[1]);
                index.setProperty(id + ".name", announced[2]);
                index.setProperty(id + ".size", String.valueOf(bytes.length));
                index.setProperty(id + ".key", newKey());
                save(announced[0], index);
            }
        }
        CloudServer.reply(exchange, 200, "text/plain", "OK");
    }

    /** pageNum (from 1) of pageSize photos, oldest first. */
    private void page(HttpExchange exchange) throws IOException {
        String user = server.accounts.userOf(exchange);
        if (user == null) {
            reply(exchange, SESSION_OUT);
            return;
        }
        Map<String, String> params = CloudServer.params(exchange.getRequestURI().getRawQuery());
        int pageNum = Integer.parseInt(params.getOrDefault("pageNum", "1"));
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "20"));
        Properties index;
        synchronized (this) {
            index = index(user);
        }
        List<String> ids = ids(index);
        int pages = Math.max(1, (ids.size() + pageSize - 1) / pageSize);
        Properties pictureSync = pictureSync(user);
        StringBuilder pics = new StringBuilder();
        for (int i = (pageNum - 1) * pageSize; i >= 0 && i < Math.min(ids.size(), pageNum * pageSize); i++) {
            String id = ids.get(i);
            String key = index.getProperty(id + ".key");
            pics.append(pics.length() == 0 ? "" : ",").append("{\"id\":").append(q(id))
                    .append(",\"trueName\":").append(q(index.getProperty(id + ".name")))
                    .append(",\"sourceUri\":").append(q("http://" + server.address() + FILES + "object/" + key))
                    .append(",\"thumbnailUri\":")
                    .append(q("http://" + server.address() + FILES + "thumbnail/" + key + "/${imgSize}"))
                    .append(",\"clientPath\":").append(q(clientPath(pictureSync, index.getProperty(id + ".sha1"))))
                    .append("}");
        }
        reply(exchange, "{\"result\":\"0\",\"data\":{\"pic\":[" + pics + "],\"totalPageCount\":\"" + pages
                + "\",\"picCount\":\"" + ids.size() + "\",\"isLastPage\":\"" + (pageNum >= pages) + "\"}}");
    }

    /** fileId (a photo's id): the url its bytes are fetched from. */
    private void downloadLink(HttpExchange exchange) throws IOException {
        String user = server.accounts.userOf(exchange);
        if (user == null) {
            reply(exchange, SESSION_OUT);
            return;
        }
        String id = CloudServer.params(exchange.getRequestURI().getRawQuery()).get("fileId");
        String key;
        synchronized (this) {
            key = index(user).getProperty(id + ".key");
        }
        if (key == null) {
            reply(exchange, "{\"result\":\"1\",\"errorCode\":\"file not found\"}");
        } else {
            String url = "http://" + server.address() + FILES + "object/" + key;
            reply(exchange, "{\"result\":\"0\",\"data\":{\"url\":" + q(url) + "}}");
        }
    }

    /** /cloud-api/files/object/{key}: a photo's bytes. */
    private void object(HttpExchange exchange) throws IOException {
        File file = fileOfKey(exchange.getRequestURI().getPath().substring((FILES + "object/").length()));
        if (file == null) {
            CloudServer.reply(exchange, 404, "text/plain", "no such file");
        } else {
            CloudServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** /cloud-api/files/thumbnail/{key}/{width}x{height}: the photo scaled to fit, as PNG. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring((FILES + "thumbnail/").length()).split("/");
        File file = path.length == 2 ? fileOfKey(path[0]) : null;
        BufferedImage image = file == null ? null : ImageIO.read(file);
        if (image == null) {
            CloudServer.reply(exchange, 404, "text/plain", "no such image");
            return;
        }
        String[] size = path[1].split("x");
        double scale = Math.min(Double.parseDouble(size[0]) / image.getWidth(),
                Double.parseDouble(size[1]) / image.getHeight());
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        CloudServer.reply(exchange, 200, "image/png", out.toByteArray());
    }

    /** total_size, used_size (what the user's photos add up to) and unused_size, in bytes. */
    private void storage(HttpExchange exchange) throws IOException {
        String user = server.accounts.userOf(exchange);
        if (user == null) {
            reply(exchange, SESSION_OUT);
            return;
        }
        long used = 0;
        synchronized (this) {
            Properties index = index(user);
            for (String id : ids(index)) {
                used += Long.parseLong(index.getProperty(id + ".size"));
            }
        }
        reply(exchange, "{\"result\":\"0\",\"total_size\":\"" + QUOTA + "\",\"used_size\":\"" + used
                + "\",\"unused_size\":\"" + (QUOTA - used) + "\"}");
    }

    private synchronized int count(String user) {
        try {
            return ids(index(user)).size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The FILEPATH of the PictureSync record whose phone id is sha1, or "null" as the app reads an unknown place. */
    private static String clientPath(Properties pictureSync, String sha1) {
        String guid = idOf(pictureSync, "luid", sha1);
        String vcard = guid == null ? null : pictureSync.getProperty(guid + ".data");
        if (vcard != null) {
            for (String line : vcard.split("\r?\n")) {
                if (line.startsWith("FILEPATH:")) {
                    return line.substring("FILEPATH:".length());
                }
            }
        }
        return "null";
    }

    private Properties pictureSync(String user) throws IOException {
        return load(new File(server.dir, "sync/" + user + "/PictureSync.properties"));
    }

    private synchronized File fileOfKey(String key) throws IOException {
        File[] users = new File(server.dir, "photos").listFiles();
        for (File folder : users == null ? new File[0] : users) {
            String id = idOf(index(folder.getName()), "key", key);
            if (id != null) {
                return new File(folder, id);
            }
        }
        return null;
    }

    /** The id whose field holds value, or null. */
    private static String idOf(Properties index, String field, String value) {
        for (String key : index.stringPropertyNames()) {
            if (key.endsWith("." + field) && index.getProperty(key).equals(value)) {
                return key.substring(0, key.length() - field.length() - 1);
            }
        }
        return null;
    }

    /** The ids of the photos, oldest first. */
    private static List<String> ids(Properties index) {
        List<String> ids = new ArrayList<>();
        for (String key : index.stringPropertyNames()) {
            if (key.endsWith(".sha1")) {
                ids.add(key.substring(0, key.length() - ".sha1".length()));
            }
        }
        ids.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return ids;
    }

    private File folder(String user) {
        File folder = new File(server.dir, "photos/" + user);
        folder.mkdirs();
        return folder;
    }

    private Properties index(String user) throws IOException {
        return load(new File(folder(user), "index.properties"));
    }

    private void save(String user, Properties index) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder(user), "index.properties"))) {
            index.store(out, "photos of " + user);
        }
    }

    private static Properties load(File file) throws IOException {
        Properties data = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                data.load(in);
            }
        }
        return data;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newKey() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** A JSON string. */
    private static String q(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        CloudServer.reply(exchange, 200, "application/json;charset=UTF-8", json);
    }
}
