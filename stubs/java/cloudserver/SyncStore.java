/*
 * Sync store of the cloud server stand-in: the SyncML servlets the app's SyncEngine posts to
 * (ContactSync.do, MessageSync.do, CallRecordSync.do, PictureSync), one store per datastore for
 * each user. Records are kept in sync/<user>/<servlet>.properties in the server's folder; the
 * syncs under way live in memory. Messages are read with the JDK's XML parser.
 *
 * A sync: message 1 carries the credential (checked with Accounts) and an Alert with the sync
 * type, answered with the anchors and a session cookie. A backup (202/203) then sends a Sync of
 * Add/Replace/Delete items, which are stored and answered one by one, the Sync's Status carrying
 * the number of records held. A restore (204 changes since the phone's last sync, 205 all) sends its
 * Alert again and gets a Sync of Add items; its reply maps each server guid to the phone's id and
 * the Map's Status carries the count (a Map Status of its own when the restore added nothing). A
 * wrong credential or an unknown session gets the answer the app reads as a session that ran out.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SyncStore {

    private static final String SERVLET = "/cloud-api/sapi/servlet/";
    private static final String COOKIE = "syncsession";
    /** the marker the app's sync request takes for a session that ran out (message 69) */
    private static final String SESSION_OUT = "{\"result\":\"1\",\"msg\":\"cloudsync.2.userLogInOutOfTime\"}";

    private final CloudServer server;
    /** cookie -> sync under way */
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** One sync of one datastore, from its Alert to its last answer. */
    private static final class Session {
        final String user;
        final String store;
        final String id;
        String alert;
        boolean syncSent;

        Session(String user, String store, String id) {
            this.user = user;
            this.store = store;
            this.id = id;
        }
    }

    SyncStore(CloudServer server) {
        this.server = server;
        for (String store : new String[] { "ContactSync.do", "MessageSync.do", "CallRecordSync.do", "PictureSync" }) {
            server.route(SERVLET + store, exchange -> sync(exchange, store));
        }
        server.accounts.counter("contactCount", user -> count(user, "ContactSync.do"));
        server.accounts.counter("smsCount", user -> count(user, "MessageSync.do"));
        server.accounts.counter("callCount", user -> count(user, "CallRecordSync.do"));
    }

    private void sync(HttpExchange exchange, String store) throws IOException {
        Element msg;
        try {
            msg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(CloudServer.body(exchange))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            CloudServer.reply(exchange, 400, "text/plain", "not SyncML: " + e.getMessage());
            return;
        }
        Element hdr = child(msg, "SyncHdr");
        String cred = text(child(hdr, "Cred"), "Data");
        // asked before taking this store's lock: a login asks the counts with the accounts' lock held
        String credUser = cred == null ? null : server.accounts.userOfCredential(cred);
        String answer;
        synchronized (this) {
            Session session = null;
            if (credUser != null) {
                String cookie = newCode();
                session = new Session(credUser, store, text(hdr, "SessionID"));
                sessions.put(cookie, session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
            } else if (cred == null) {
                session = sessions.get(cookieOf(exchange));
                if (session != null && !(session.store.equals(store) && session.id.equals(text(hdr, "SessionID")))) {
                    session = null;
                }
            }
            if (session == null) {
                answer = null;
            } else {
                answer = answer(session, hdr, child(msg, "SyncBody"));
            }
        }
        // A refused credential or an unknown session gets HTTP 200 with a JSON body here instead
        // of a SyncML reply, whereas SyncML itself reports a wrong credential as Status 401 and a
        // missing one as Status 407 on the SyncHdr.
        if (answer == null) {
            CloudServer.reply(exchange, 200, "application/json;charset=UTF-8", SESSION_OUT);
        } else {
            CloudServer.reply(exchange, 200, "application/vnd.syncml+xml; charset=UTF-8", answer);
        }
    }

    /** Carries out one message of the session and writes its answer. */
    private String answer(Session session, Element hdr, Element body) throws IOException {
        String msgId = text(hdr, "MsgID");
        String device = text(child(hdr, "Source"), "LocURI");
        Properties data = load(session.user, session.store);
        int seq = Integer.parseInt(data.getProperty("seq", "0"));
        // a restore ends with the reply to its Sync, a backup with its Sync
        boolean restoreEnds = session.syncSent;
        boolean done = restoreEnds;
        boolean mapped = false;
        int id = 1;
        StringBuilder out = new StringBuilder("<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>");
        out.append("<SessionID>").append(esc(session.id)).append("</SessionID><MsgID>").append(esc(msgId))
                .append("</MsgID>").append(loc("Target", device)).append(loc("Source", text(child(hdr, "Target"), "LocURI")))
                .append("</SyncHdr><SyncBody>");
        status(out, id++, msgId, "0", "SyncHdr", device, text(child(hdr, "Target"), "LocURI"), "200");
        for (Element cmd : children(body)) {
            String cmdId = text(cmd, "CmdID");
            String target = text(child(cmd, "Target"), "LocURI");
            String source = text(child(cmd, "Source"), "LocURI");
            switch (cmd.getTagName()) {
            case "Alert": {
                session.alert = text(cmd, "Data");
                Element item = child(cmd, "Item");
                target = text(child(item, "Target"), "LocURI");
                source = text(child(item, "Source"), "LocURI");
                status(out, id++, msgId, cmdId, "Alert", target, source, "200");
                if ("1".equals(msgId)) {
                    out.append("<Alert><CmdID>").append(id++).append("</CmdID><Data>").append(esc(session.alert))
                            .append("</Data><Item>").append(loc("Target", source)).append(loc("Source", target))
                            .append("<Meta><Anchor><Last>").append(data.getProperty("anchor." + device, "0")).append("</Last><Next>")
                            .append(seq).append("</Next></Anchor></Meta></Item></Alert>");
                } else if ("204".equals(session.alert) || "205".equals(session.alert)) {
                    // the restore: all records, or those changed since this phone's last sync
                    int since = "205".equals(session.alert) ? -1 : Integer.parseInt(data.getProperty("anchor." + device, "0"));
                    out.append("<Sync><CmdID>").append(id++).append("</CmdID>").append(loc("Target", source))
                            .append(loc("Source", target));
                    for (String guid : guids(data)) {
                        if (Integer.parseInt(data.getProperty(guid + ".seq")) > since) {
                            out.append("<Add><CmdID>").append(id++).append("</CmdID><Item>").append(loc("Source", guid))
                                    .append("<Meta><Type>text/x-vcard</Type></Meta><Data>")
                                    .append(esc(data.getProperty(guid + ".data"))).append("</Data></Item></Add>");
                        }
                    }
                    out.append("</Sync>");
                    session.syncSent = true;
                }
                break;
            }
            case "Sync": {
                // the backup: each item is stored by the phone's id (its LocURI up to the '_')
                StringBuilder items = new StringBuilder();
                int syncStatusId = id++;
                for (Element change : children(cmd)) {
                    String kind = change.getTagName();
                    Element item = child(change, "Item");
                    if (item == null || !(kind.equals("Add") || kind.equals("Replace") || kind.equals("Delete"))) {
                        continue;
                    }
                    String locUri = text(child(item, "Source"), "LocURI");
                    String luid = locUri.split("_")[0];
                    String guid = guidOf(data, luid);
                    if (kind.equals("Delete")) {
                        String prefix = guid + ".";
                        data.keySet().removeIf(key -> ((String) key).startsWith(prefix));
                    } else {
                        if (guid == null) {
                            guid = String.valueOf(seq + 1);
                        }
                        seq++;
                        data.setProperty(guid + ".luid", luid);
                        data.setProperty(guid + ".data", child(item, "Data").getTextContent());
                        data.setProperty(guid + ".seq", String.valueOf(seq));
                    }
                    // the app takes the part of the SourceRef before the comma as the item's LocURI
                    status(items, id++, msgId, text(change, "CmdID"), kind, guid, locUri + "," + (guid == null ? "" : guid), "200");
                }
                status(out, syncStatusId, msgId, cmdId, "Sync", target, source, String.valueOf(guids(data).size()));
                out.append(items);
                done = true;
                break;
            }
            case "Map": {
                for (Element mapItem : children(cmd)) {
                    String guid = text(child(mapItem, "Target"), "LocURI");
                    String luid = text(child(mapItem, "Source"), "LocURI");
                    if (guid != null && luid != null && data.containsKey(guid + ".data")) {
                        data.setProperty(guid + ".luid", luid.split("_")[0]);
                    }
                }
                status(out, id++, msgId, cmdId, "Map", target, source, String.valueOf(guids(data).size()));
                mapped = true;
                break;
            }
            default:
                break;
            }
        }
        if (restoreEnds && !mapped) {
            // a restore that added nothing has no Map: the count goes on a Map Status all the same
            status(out, id++, msgId, "0", "Map", null, null, String.valueOf(guids(data).size()));
        }
        data.setProperty("seq", String.valueOf(seq));
        if (done) {
            data.setProperty("anchor." + device, String.valueOf(seq));
            sessions.values().remove(session);
        }
        save(session.user, session.store, data);
        return out.append("<Final/></SyncBody></SyncML>").toString();
    }

    private static void status(StringBuilder out, int id, String msgRef, String cmdRef, String cmd, String targetRef,
            String sourceRef, String code) {
        out.append("<Status><CmdID>").append(id).append("</CmdID><MsgRef>").append(esc(msgRef)).append("</MsgRef><CmdRef>")
                .append(esc(cmdRef)).append("</CmdRef><Cmd>").append(cmd).append("</Cmd>");
        if (targetRef != null) {
            out.append("<TargetRef>").append(esc(targetRef)).append("</TargetRef>");
        }
        if (sourceRef != null) {
            out.append("<SourceRef>").append(esc(sourceRef)).append("</SourceRef>");
        }
        out.append("<Data>").append(code).append("</Data></Status>");
    }

    private static String loc(String name, String uri) {
        return "<" + name + "><LocURI>" + esc(uri) + "</LocURI></" + name + ">";
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    private static String guidOf(Properties data, String luid) {
        for (String guid : guids(data)) {
            if (luid.equals(data.getProperty(guid + ".luid"))) {
                return guid;
            }
        }
        return null;
    }

    /** The guids of the records, oldest first. */
    private static List<String> guids(Properties data) {
        List<String> guids = new ArrayList<>();
        for (String key : data.stringPropertyNames()) {
            if (key.endsWith(".data")) {
                guids.add(key.substring(0, key.length() - ".data".length()));
            }
        }
        guids.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        return guids;
    }

    private synchronized int count(String user, String store) {
        try {
            return guids(load(user, store)).size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File file(String user, String store) {
        return new File(server.dir, "sync/" + user + "/" + store + ".properties");
    }

    private Properties load(String user, String store) throws IOException {
        Properties data = new Properties();
        File file = file(user, store);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                data.load(in);
            }
        }
        return data;
    }

    private void save(String user, String store, Properties data) throws IOException {
        File file = file(user, store);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            data.store(out, "sync store of " + user);
        }
    }

    private static String cookieOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private String newCode() {
        return Long.toHexString(random.nextLong());
    }

    private static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (e.getTagName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    /** The trimmed text of the named child, or null. */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }
}
