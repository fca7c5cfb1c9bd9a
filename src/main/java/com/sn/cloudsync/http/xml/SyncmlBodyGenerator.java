/*
 * Builds the SyncML command objects that the sync client sends (Alert, Map, Status, Item and Sync)
 * from plain ids, URIs, anchors and contact values. Every method is static and stands alone, so
 * the caller chooses each cmdId and puts the results together, for example passing Status or Item
 * objects on as the command array of a Sync. Source LocURIs for Map items and contact items share
 * one form, a local id joined to the user id with "_", so the two builders must change together.
 * The only outside state read is the user id from SyncSettings.
 */
package com.sn.cloudsync.http.xml;

import android.content.Context;
import android.text.TextUtils;

import com.sn.cloudsync.common.ContactItem;
import com.sn.cloudsync.common.SyncSettings;
import com.sn.cloudsync.tools.GlobalTool;
import com.mivaro.thirdClass.core.AbstractCommand;
import com.mivaro.thirdClass.core.Alert;
import com.mivaro.thirdClass.core.Anchor;
import com.mivaro.thirdClass.core.CmdID;
import com.mivaro.thirdClass.core.ComplexData;
import com.mivaro.thirdClass.core.Data;
import com.mivaro.thirdClass.core.Item;
import com.mivaro.thirdClass.core.Map;
import com.mivaro.thirdClass.core.MapItem;
import com.mivaro.thirdClass.core.Meta;
import com.mivaro.thirdClass.core.Source;
import com.mivaro.thirdClass.core.SourceRef;
import com.mivaro.thirdClass.core.Status;
import com.mivaro.thirdClass.core.Sync;
import com.mivaro.thirdClass.core.Target;
import com.mivaro.thirdClass.core.TargetRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SyncmlBodyGenerator
{
	/**
	 * Builds an Alert holding one item with the source and target URIs. The meta always carries
	 * the 5000000 max object size, but the anchor is added only when both last and next are
	 * non-empty. If either is empty, the item is sent without an anchor and only a log line
	 * records it.
	 */
	public static Alert generateAlert(int cmdId, int alertCode, String sourceUri, String targetUri, String last, String next)
	{
		CmdID alertCmdId = new CmdID(String.valueOf(cmdId));
		Alert alert = new Alert();
		alert.setCmdID(alertCmdId);
		alert.setData(alertCode);
		ArrayList itemList = new ArrayList();
		Item item = new Item();
		Source source = new Source();
		source.setLocURI(sourceUri);
		item.setSource(source);
		Target target = new Target();
		target.setLocURI(targetUri);
		item.setTarget(target);
		Meta meta = new Meta();
		if (!TextUtils.isEmpty(last) && !TextUtils.isEmpty(next))
		{
			Anchor anchor = new Anchor(last, next);
			meta.setAnchor(anchor);
		}
		else
		{
			GlobalTool.printLog("last or next is null");
		}
		meta.setMaxObjSize(5000000L);

		item.setMeta(meta);
		itemList.add(item);
		alert.setItems(itemList);
		return alert;
	}

	/**
	 * Note the parameter order: targetUri comes before sourceUri here, the reverse of
	 * generateAlert. Returns null when the map is null or empty, and also when generateMapItems
	 * skips every entry, so callers must handle null.
	 */
	public static Map generateMap(Context context, HashMap<String, String> clientServerIdMap, int cmdId, String targetUri, String sourceUri)
	{
		boolean hasMap = clientServerIdMap != null;
		Map syncMap = null;
		if (!hasMap)
		{
			GlobalTool.printLog("clientServerIDMap is null");
			return null;
		}
		int mapSize = clientServerIdMap.size();
		if (mapSize <= 0)
		{
			GlobalTool.printLog("clientServerIDMap size less than zero");
			return null;
		}

		ArrayList<MapItem> mapItems = generateMapItems(context, clientServerIdMap);

		int itemCount = mapItems.size();
		if (itemCount > 0)
		{
			// Map takes an array, so the list is copied in the same order; the two null
			// constructor arguments leave those parts of the Map unset.
			MapItem[] mapItemArray = new MapItem[itemCount];
			for (int i = 0; i < itemCount; i++)
				mapItemArray[i] = mapItems.get(i);
			CmdID mapCmdId = new CmdID(cmdId);
			Target target = new Target(targetUri);
			Source source = new Source(sourceUri);
			syncMap = new Map(mapCmdId, target, source, null, null, mapItemArray);
		}
		else
		{
			GlobalTool.printLog("when create Map, i == 0");
		}
		return syncMap;
	}

	/**
	 * Keys are target URIs and values are source URIs. Entries with an empty key or value are
	 * logged and skipped. The source gets the user id appended, so value "12" with user id
	 * "31" becomes "12_31". Item order follows HashMap iteration and is unspecified.
	 */
	private static ArrayList<MapItem> generateMapItems(Context context, HashMap<String, String> clientServerIdMap)
	{
		Iterator iterator = clientServerIdMap.entrySet().iterator();
		ArrayList<MapItem> scrList = new ArrayList<MapItem>();
		// The user id is read once per call, so every item in one Map gets the same suffix; a null
		// id is appended by StringBuilder as the text "null".
		String userId = SyncSettings.getUserId();
		while (true)
		{
			if (!iterator.hasNext())
				return scrList;
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			String mapTargetLocURI = (String) entry.getKey();
			String mapSourceLocURI = (String) entry.getValue();
			// The source is checked before the target, so an entry with both empty logs only this
			// message.
			if (TextUtils.isEmpty(mapSourceLocURI))
			{
				GlobalTool.printLog("mapSourceLocURI is null");
				continue;
			}
			StringBuilder locBuilder = new StringBuilder(mapSourceLocURI).append("_").append(userId);
			Source mapSource = new Source(locBuilder.toString());
			if (!TextUtils.isEmpty(mapTargetLocURI))
			{
				Target mapTarget = new Target(mapTargetLocURI);
				if ((mapSource != null) && (mapTarget != null))
				{
					MapItem mapItem = new MapItem(mapTarget, mapSource);
					scrList.add(mapItem);
				} else {
					GlobalTool.printLog("MapSource is null or MapTarget is null");
				}
			}
			else
			{
				GlobalTool.printLog("mapTargetLocURI is null");
			}
		}
	}

	public static Item generateReplyItem(String sourceUri, String targetUri)
	{
		Item item = new Item();
		// An empty URI leaves the Source or Target null rather than creating one with an empty
		// LocURI.
		item.setSource(TextUtils.isEmpty(sourceUri) ? null : new Source(sourceUri));
		item.setTarget(TextUtils.isEmpty(targetUri) ? null : new Target(targetUri));
		return item;
	}

	/**
	 * Wraps last and next in an anchor inside a single item and then delegates. Unlike
	 * generateAlert, nothing here checks them for emptiness, so empty anchors are sent as given.
	 */
	public static Status generateStatus(int cmdId, int msgRef, int cmdRef, String command, String targetRef, String sourceRef, String statusCode, String last, String next)
	{
		Item[] items = new Item[1];
		Item item = new Item();
		ComplexData complexData = new ComplexData();
		Anchor anchor = new Anchor(last, next);
		complexData.setAnchor(anchor);
		item.setData(complexData);
		items[0] = item;
		return generateStatus(cmdId, msgRef, cmdRef, command, targetRef, sourceRef, statusCode, items);
	}

	public static Status generateStatus(int cmdId, int msgRef, int cmdRef, String command, String targetRef, String sourceRef, String statusCode, Item[] items)
	{
		// Numbers become their decimal text, e.g. msgRef 3 becomes "3". An empty targetRef drops
		// the TargetRef entirely, while sourceRef is always wrapped even when empty. The status
		// code is carried as the Status's Data, and the two nulls leave those Status fields unset.
		CmdID statusCmdId = new CmdID(String.valueOf(cmdId));
		String msgRefText = String.valueOf(msgRef);
		String cmdRefText = String.valueOf(cmdRef);

		TargetRef statusTargetRef = TextUtils.isEmpty(targetRef) ? null : new TargetRef(targetRef);
		SourceRef statusSourceRef = new SourceRef(sourceRef);
		return new Status(statusCmdId, msgRefText, cmdRefText, command, statusTargetRef, statusSourceRef, null, null, new Data(statusCode), items);
	}

	/**
	 * The LocURI uses the same luid + "_" + user id form as the Map sources, e.g. "12_31". With
	 * an empty luid the Source has no LocURI. With skipData set, only the source is sent, without
	 * meta or vCard.
	 */
	public static Item generateSubItem(boolean skipData, ContactItem contactTmp, String userId)
	{
		Item item = new Item();
		Source source = new Source();
		// The id part of the LocURI is taken from contactTmp.displayName; the Source is attached
		// to the item even when that name is empty.
		if (!TextUtils.isEmpty(contactTmp.displayName))
		{
			StringBuilder locBuilder = new StringBuilder(String.valueOf(contactTmp.displayName)).append("_").append(userId);
			source.setLocURI(locBuilder.toString());
		}
		else
		{
			GlobalTool.printLog("serviceModel luid is null");
		}
		item.setSource(source);
		if (!skipData)
		{
			Meta meta = new Meta();
			meta.setFormat("bin");
			meta.setType("text/x-vcard");
			item.setMeta(meta);
			// The payload is built from contactTmp.phoneNumber, and the meta set above labels it
			// as a vCard in "bin" format.
			ComplexData complexData = new ComplexData(contactTmp.phoneNumber);

			item.setData(complexData);
		}
		return item;
	}

	public static Sync generateSync(String targetUri, String sourceUri, int cmdId, AbstractCommand[] commands)
	{
		Target target = new Target();
		target.setLocURI(targetUri);
		Source source = new Source();
		source.setLocURI(sourceUri);
		CmdID syncCmdId = new CmdID(String.valueOf(cmdId));
		// The 5000000 max object size matches the value generateAlert puts in its meta; the
		// boolean and the null arguments are fixed for every Sync built here.
		return new Sync(syncCmdId, true, null, target, source, null, 5000000L, commands);
	}
}
