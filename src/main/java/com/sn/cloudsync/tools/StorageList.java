/*
 * Lists the root paths of mounted storage volumes through the system StorageManager. When the
 * manager lists none, it falls back to PhotoFileList.getSDPath.
 */
package com.sn.cloudsync.tools;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's mounted storage volumes (internal shared storage and SD cards).
 */
public class StorageList {

	private final StorageManager manager;

	public StorageList(Context context) {
		manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	}

	/** Root paths of the mounted volumes; the primary external storage when none is listed. */
	public String[] getVolumePaths() {
		List<String> paths = new ArrayList<String>();
		if (manager != null) {
			// Volumes without a directory, or not in the mounted state such as a removed card, are
			// skipped.
			for (StorageVolume volume : manager.getStorageVolumes()) {
				File dir = volume.getDirectory();
				if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
					paths.add(dir.getPath());
				}
			}
		}
		// With neither a listed volume nor an SD path, the result is an empty array, never null.
		if (paths.isEmpty() && PhotoFileList.getSDPath() != null) {
			paths.add(PhotoFileList.getSDPath());
		}
		return paths.toArray(new String[paths.size()]);
	}
}
