/*
 * Drives SyncEngine directly against a CloudServer that is started, and signed in to, for each
 * test. A main-looper Handler records every message the engine sends. A backup or restore starts
 * with initialSync and waits for a message before handing over items or reading results. It then
 * calls syncData and waits for message 32, whose obj the tests read as the number of records. The
 * parse tests feed hand-built SyncML to ClientSyncResponceXml with no server round trip.
 */
package com.sn.cloudsync.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.sn.cloudsync.TestServer;
import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.http.xml.ClientSyncResponceXml;
import com.sn.cloudsync.http.xml.SyncExchangeData;
import com.sn.cloudsync.http.xml.SyncmlBodyGenerator;
import com.sn.cloudsync.tools.ModifySharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

/** SyncEngine against the server stand-in's sync store, driven as the sync services drive it. */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "abc12345";
    /** contacts, SMS, call log, photos */
    private static final int[] CONTENTS = { 101, 102, 103, 104 };
    /**
     * The second card holds <, > and &, which have to come through the XML exchange unchanged.
     */
    private static final String[] CARDS = { "BEGIN:VCARD\r\nVERSION:2.1\r\nN:;Li Lei\r\nTEL:13800000002\r\nEND:VCARD\r\n",
            "BEGIN:VCARD\r\nVERSION:2.1\r\nN:;Han <Meimei> & co\r\nTEL:13800000003\r\nEND:VCARD\r\n" };

    private Application app;
    private CloudServer server;
    private final List<Message> messages = new ArrayList<>();
    /** plays the service's handler */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the delivered message once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        SyncSettings.setLoggedIn(false);
        TestServer.signIn(PHONE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the handler to get what, and hands it over. */
    private Message await(int what) throws Exception {
        TestServer.waitFor(() -> messages.stream().anyMatch(m -> m.what == what));
        // Messages are kept in arrival order, so the first one with that what is handed over.
        // Callers clear the list before each session, so older messages cannot match.
        return messages.stream().filter(m -> m.what == what).findFirst().get();
    }

    private static String luid(int content, int i) {
        // Distinct per datastore and index: content 101 and i 0 give "17000000000001010".
        return "1700000000000" + content + i;
    }

    /** A backup (203) of the two cards, as CallLogSyncService and MessageSyncService run it. */
    private SyncEngine backUp(int content) throws Exception {
        messages.clear();
        SyncEngine engine = new SyncEngine(app, handler, content);
        engine.initialSync(203, String.valueOf(System.currentTimeMillis()));
        // Items are handed to the engine only after message 4 has come.
        await(4);
        ArrayList<ContactItem> items = new ArrayList<>();
        for (int i = 0; i < CARDS.length; i++) {
            ContactItem item = new ContactItem();
            item.displayName = luid(content, i);
            item.phoneNumber = CARDS[i];
            item.syncType = 0;
            items.add(item);
        }
        engine.setAllCommands(items);
        // A backup passes no map; the restore passes its guid map here instead.
        engine.syncData(false, null, false);
        return engine;
    }

    @Test
    public void backupStoresEachDatastoresCards() throws Exception {
        for (int content : CONTENTS) {
            SyncEngine engine = backUp(content);
            assertEquals(2, await(32).obj);
            HashMap map = engine.getBackupLUIDMap();
            for (int i = 0; i < CARDS.length; i++) {
                // The map is keyed by each item's luid, and the first entry of its array is the
                // status the server gave that item.
                assertEquals("200", ((String[]) map.get(luid(content, i)))[0]);
            }
        }
        // backing up the same records again replaces them
        backUp(101);
        // The reported count stays 2 for a repeated backup of the same two luids.
        assertEquals(2, await(32).obj);
    }

    @Test
    public void restoreBringsTheCardsBack() throws Exception {
        for (int content : CONTENTS) {
            backUp(content);
            await(32);
            messages.clear();
            SyncEngine engine = new SyncEngine(app, handler, content);
            // Taken before the session starts; calling it at the end drops the engine's restored
            // list.
            ClearData clearData = engine.setClearSyncExchangeDataListener(null);
            engine.initialSync(205, String.valueOf(System.currentTimeMillis()));
            await(7);
            ArrayList<ContactItem> restored = engine.getDatasList();
            assertEquals(2, restored.size());
            // what the service does once the records are written: ids taken, 200 each, map guid to id
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < CARDS.length; i++) {
                ContactItem item = restored.get(i);
                // Carriage returns are stripped on both sides, so only the card lines are
                // compared.
                assertEquals(CARDS[i].replace("\r", ""), item.phoneNumber.replace("\r", ""));
                assertEquals(0, item.syncType);
                // Each restored card gets a new id, "18000000000000" for i 0, as a written record
                // would.
                item.displayName = "1800000000000" + i;
                item.syncStatus = 200;
                map.put(item.note, item.displayName);
            }
            engine.setSyncSuccessStatusList(restored);
            // There is nothing new to send; this round carries only the statuses and the map.
            engine.setAllCommands(null);
            engine.syncData(true, map, false);
            assertEquals(2, await(32).obj);
            clearData.clearData();
            assertEquals(null, engine.getDatasList());
        }
    }

    /** Parses a server's message 1 with the header's extra part and the body's commands. */
    private boolean parse(SyncExchangeData data, String header, String commands) {
        // Message 1 goes from source server to target phone. The header part goes last inside
        // SyncHdr, ahead of the body's commands.
        return new ClientSyncResponceXml(app).saxResponseData("<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2"
                + "</VerProto><SessionID>1</SessionID><MsgID>1</MsgID><Target><LocURI>phone</LocURI></Target><Source>"
                + "<LocURI>server</LocURI></Source>" + header + "</SyncHdr><SyncBody>" + commands + "</SyncBody></SyncML>",
                data, handler);
    }

    @Test
    public void responseWithAnotherCredentialIsRefused() {
        // A user:password credential for someone else, encoded in Base64 without line breaks.
        String other = Base64.encodeToString("someone:else123".getBytes(), Base64.NO_WRAP);
        assertFalse(parse(new SyncExchangeData(), "<Cred><Data>" + other + "</Data></Cred>", "<Status><CmdID>1</CmdID>"
                + "<MsgRef>1</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>200</Data></Status>"));
    }

    @Test
    public void commandWithSeveralItemsKeepsEach() {
        SyncExchangeData data = new SyncExchangeData();
        String item = "<Item><Source><LocURI>7</LocURI></Source><Data>" + CARDS[0] + "</Data></Item>";
        // The same item appears twice inside one Add, and both must be kept.
        assertTrue(parse(data, "", "<Sync><CmdID>1</CmdID><Add><CmdID>2</CmdID>" + item + item + "</Add></Sync>"));
        assertEquals(2, data.getVcardDataList().size());
    }

    @Test
    public void anchorStatusCarriesItsCode() {
        // The code passed in, "508", must be what the status carries as its data.
        assertEquals("508", SyncmlBodyGenerator.generateStatus(1, 1, 0, "Alert", "a", "b", "508", "0", "1").getData().getData());
    }

    @Test
    public void refusedCredentialEndsInSessionMessage() throws Exception {
        String wrong = SyncSettings.getUserId() + ":wrong123";
        // The real user id with a wrong password, stored under encrypt_user, so the server refuses
        // the session.
        ModifySharedPreference.commitStringSharedPreferences(app, "global", "encrypt_user",
                Base64.encodeToString(wrong.getBytes(), Base64.DEFAULT));
        new SyncEngine(app, handler, 102).initialSync(203, String.valueOf(System.currentTimeMillis()));
        await(69);
        // Message 4, which the backups wait on before sending items, never came.
        assertTrue(messages.stream().noneMatch(m -> m.what == 4));
    }
}
