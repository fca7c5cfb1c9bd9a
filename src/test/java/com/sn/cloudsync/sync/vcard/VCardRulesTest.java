/*
 * Writes a contact with VcardReader into vCard 2.1 text, parses that text back into a new raw
 * contact with VCard21Parser, and compares the columns. It then parses hand-written 2.1, 3.0 and
 * 4.0 texts and checks which parser takes each and which exception a refused text raises. read()
 * runs a parser into a VCardContactBuilder whose listener inserts each entry at once and collects
 * the new raw contact ids. data() reads one column back for a given raw id and MIME type.
 */
package com.sn.cloudsync.sync.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sn.cloudsync.PhoneProviders;
import com.sn.cloudsync.sync.vcard.exception.VCardSyntaxException;
import com.sn.cloudsync.sync.vcard.exception.VCardVersionMismatchException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * vCard 2.1 as the app writes it (quoted-printable, escapes) read back into the contacts, 3.0 and
 * 4.0 read by the parser of their version, and texts no parser takes.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardRulesTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        PhoneProviders.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Parses the text and writes its contacts; returns their raw contact ids. */
    private List<String> read(VCardParser parser, String text) throws Exception {
        List<String> ids = new ArrayList<String>();
        VCardContactBuilder builder = new VCardContactBuilder(0, null, "UTF-8");
        builder.addListener(new VCardImportListener() {
            public void onImportBegin() {
            }

            public void onEntryResult(VCardEntryResult result) {
                // Each entry is written as soon as it is parsed, so the ids come in the order the
                // cards appear in the text.
                ids.add(result.insertInto(resolver, null, false).getLastPathSegment());
            }

            public void onEntryEnd() {
            }
        });
        // The bytes are UTF-8, matching the charset the builder was given.
        parser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")), builder);
        return ids;
    }

    /** That column of the contact's rows of that kind, joined with "|". */
    private String data(String rawId, String mimetype, String column) {
        StringBuilder out = new StringBuilder();
        // Ordering by Data._ID joins the values in the order they were inserted.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] { column }, Data.RAW_CONTACT_ID + " = ? AND "
                + Data.MIMETYPE + " = ?", new String[] { rawId, mimetype }, Data._ID);
        while (c.moveToNext()) {
            // "|" goes only between values; a contact with no rows of that kind gives "".
            out.append(out.length() > 0 ? "|" : "").append(c.getString(0));
        }
        c.close();
        return out.toString();
    }

    @Test
    public void writesAndReadsTheVersionsRules() throws Exception {
        // 2.1 as the app writes it: non-ASCII and line breaks quoted-printable, ';' and '\' escaped
        Uri raw = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        insert(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "张三", StructuredName.FAMILY_NAME, "张");
        insert(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "138 0013 8000", Phone.TYPE, Phone.TYPE_MOBILE);
        // The semicolon, backslash and CRLF exercise both the escaping and the quoted-printable
        // encoding.
        insert(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, "a;b\\c\r\nsecond line", null, null);
        // Bytes 0 to 99 give a fixed 100-byte photo. Its Base64 is 136 characters, so the card
        // folds it into 72 characters and then the last 64.
        byte[] photo = new byte[100];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        ContentValues photoRow = new ContentValues();
        photoRow.put(Data.RAW_CONTACT_ID, id);
        photoRow.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photoRow.put(Photo.PHOTO, photo);
        resolver.insert(Data.CONTENT_URI, photoRow);
        VcardReader reader = new VcardReader(RuntimeEnvironment.getApplication(), VcardType.CONTACT);
        // The selection picks only the inserted contact, so isEnd() is true after one card.
        assertTrue(reader.init("_id = " + id, null));
        String card = reader.readLuid();
        assertEquals(String.valueOf(id), reader.readId());
        assertTrue(reader.isEnd());
        reader.close();
        assertTrue(card, card.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(card, card.contains("N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0;;;;\r\n"));
        assertTrue(card, card.contains("TEL;CELL:138 0013 8000\r\n"));
        // ';' and '\' are escaped before encoding, and then CRLF becomes =0D=0A and the space =20.
        assertTrue(card, card.contains("NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:a\\;b\\\\c=0D=0Asecond=20line"));
        // base64 folded: the next line starts with a space, a blank line ends it
        assertTrue(card, card.matches("(?s).*PHOTO;ENCODING=BASE64;PNG:\\S{72}\r\n \\S+\r\n\r\nEND:VCARD\r\n"));

        // The card is parsed back into a new raw contact, whose values must match the originals
        // exactly.
        String copy = read(new VCard21Parser(0), card).get(0);
        assertEquals("张三", data(copy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals("张", data(copy, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME));
        assertEquals("138 0013 8000", data(copy, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(String.valueOf(Phone.TYPE_MOBILE), data(copy, Phone.CONTENT_ITEM_TYPE, Phone.TYPE));
        assertEquals("a;b\\c\r\nsecond line", data(copy, Note.CONTENT_ITEM_TYPE, Note.NOTE));
        Cursor photoCopy = resolver.query(Data.CONTENT_URI, new String[] { Photo.PHOTO }, Data.RAW_CONTACT_ID + " = ? AND "
                + Data.MIMETYPE + " = ?", new String[] { copy, Photo.CONTENT_ITEM_TYPE }, null);
        photoCopy.moveToFirst();
        assertArrayEquals(photo, photoCopy.getBlob(0));
        photoCopy.close();

        // 2.1 written by others: bare parameters, a quoted-printable soft line break, a group
        String other = read(new VCard21Parser(0), "BEGIN:VCARD\r\nVERSION:2.1\r\nFN;CHARSET=UTF-8;QUOTED-PRINTABLE:=E6=9D=8E=\r\n=E5=9B=9B\r\n"
                + "item1.TEL;WORK;FAX:010-1234\r\nEND:VCARD\r\n").get(0);
        assertEquals("李四", data(other, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals(String.valueOf(Phone.TYPE_FAX_WORK), data(other, Phone.CONTENT_ITEM_TYPE, Phone.TYPE));

        // 3.0: the 2.1 parser refuses it; escapes \n \, \; and folded lines (one space dropped)
        String v30 = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;;;\r\nFN:John Doe\r\nTEL;TYPE=cell,voice:555\r\n"
                + " 0100\r\nNOTE:one\\, two\\; three\\nfour\r\nADR;TYPE=work:;;1 Main St\\, Suite 2;Springfield;;12345;USA\r\n"
                + "ORG:Acme\\, Inc.;Sales\r\nTITLE:Boss\r\nEND:VCARD\r\n";
        // The 2.1 parser must refuse 3.0 text with a version mismatch, not read it.
        try {
            read(new VCard21Parser(0), v30);
            fail("2.1 parser read 3.0");
        } catch (VCardVersionMismatchException expected) {
        }
        String john = read(new VCard30Parser(0), v30).get(0);
        assertEquals("John Doe", data(john, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME));
        assertEquals("5550100", data(john, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        assertEquals(String.valueOf(Phone.TYPE_MOBILE), data(john, Phone.CONTENT_ITEM_TYPE, Phone.TYPE));
        assertEquals("one, two; three\nfour", data(john, Note.CONTENT_ITEM_TYPE, Note.NOTE));
        // "\," is a comma inside the street, while the unescaped ';' split the fields: street is
        // the third component and city the fourth.
        assertEquals("1 Main St, Suite 2", data(john, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
        assertEquals("Springfield", data(john, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));
        assertEquals(String.valueOf(StructuredPostal.TYPE_WORK), data(john, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE));
        // The first ORG component is the company, with its escaped comma restored.
        assertEquals("Acme, Inc.", data(john, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
        assertEquals("Boss", data(john, Organization.CONTENT_ITEM_TYPE, Organization.TITLE));

        // 4.0 only the generic parser reads; an unknown version and a text without BEGIN none
        String v40 = "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Ann\r\nEND:VCARD\r\n";
        // The 3.0 parser refuses 4.0, which only the generic parser reads.
        assertMismatch(new VCard30Parser(0), v40);
        assertEquals("Ann", data(read(new VCardGenericParser(0), v40).get(0), StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME));
        // Even the generic parser refuses version 5.0.
        assertMismatch(new VCardGenericParser(0), "BEGIN:VCARD\r\nVERSION:5.0\r\nFN:X\r\nEND:VCARD\r\n");
        try {
            // A text without BEGIN:VCARD is a syntax error rather than a version mismatch.
            read(new VCard21Parser(0), "FN:X\r\n");
            fail("read a text without BEGIN:VCARD");
        } catch (VCardSyntaxException expected) {
        }
    }

    private void assertMismatch(VCardParser parser, String text) throws Exception {
        try {
            read(parser, text);
            fail("read " + text);
        } catch (VCardVersionMismatchException expected) {
        }
    }

    private void insert(long rawId, String mimetype, String k1, Object v1, String k2, Object v2) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        // Values are stored as text, so Phone.TYPE_MOBILE goes in as the string of its number.
        values.put(k1, String.valueOf(v1));
        // A null second key adds one column only, as the note insert does.
        if (k2 != null) {
            values.put(k2, String.valueOf(v2));
        }
        resolver.insert(Data.CONTENT_URI, values);
    }
}
