/*
 * Lets the user browse the device file system from "/" and pick an image file, which is returned
 * to the caller as the "fname" extra with RESULT_OK. Each listing rebuilds three parallel lists
 * (names, paths, sizes) that feed the list adapter, and the click handlers look up the chosen
 * row's path by list position. A long press opens a copy/move/rename/delete menu whose dialogs
 * store their inflated view and input field in shared fields, so those fields always hold the most
 * recently shown dialog's views. Zoom and open settings are loaded from a single database row in
 * onCreate before the first listing.
 */
package com.sn.cloudsync.screen;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sn.cloudsync.activity.R;
import com.sn.cloudsync.tools.GlobalTool;
import com.sn.cloudsync.tools.MyToast;
import com.sn.cloudsync.tools.PhotoFileListAdapter;
import com.sn.cloudsync.tools.PhotoFileMyAdb;
import com.sn.cloudsync.tools.PhotoFileMyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件浏览器
 */
public class PhotoFileBrowserActivity extends ListActivity implements
		AdapterView.OnItemLongClickListener {
	/**
	 * names, paths and sizes are parallel: entry i of each describes the same row, so
	 * listDirectory always rebuilds all three together and click handlers index paths by list
	 * position.
	 */
	private List names = null;
	private List paths = null;
	private List sizes = null;
	/**
	 * Starting directory of the browser, and the path at which the back key stops going up and
	 * falls through to the default handling.
	 */
	String rootPath = "/";
	TextView pathEdit;
	private ImageButton queryButton;
	View.OnClickListener queryClickListener = new PathOpenListener(this);
	private View dialogView;
	EditText inputEdit;

	RadioGroup newRadioGroup;
	RadioButton newFileRadio, newDirRadio;
	TextView newView;
	PhotoFileMyAdb fileSetDb;
	private Cursor fileSetCursor;

	/**
	 * fileSetId holds the _ID of the settings row read in onCreate; zoomFlag and openFlag are
	 * treated as on only when equal to 1.
	 */
	int fileSetId = 0;
	int zoomFlag = 0;
	int openFlag = 0;

	CheckBox zoomCheck, openCheck;

	/**
	 * 用户打开文件
	 */
	private void openItem(File f, String action) {
		FileActionMenuListener clickListener = new FileActionMenuListener(this,
				f);
		// onItemLongClick passes "long" and onListItemClick passes "short"; any string other than
		// "long" takes the single-click branch.
		if (action.equals("long")) {
			// 长按操作
			String menu[] = new String[] { "复制", "移动", "重命名", "删除" };
			new AlertDialog.Builder(this)
					.setTitle(f.getName())
					.setIcon(R.drawable.list)
					.setItems(menu, clickListener)
					.setPositiveButton("取消",
							new BrowserCloseListener(PhotoFileBrowserActivity.this)).show();
		} else {
			// 单击操作
			if (f.isDirectory()) {
				// Opening a folder replaces the current listing instead of starting a new screen.
				listDirectory(f.getPath());
			} else {
				pickImage(f);
			}
		}

	}

	/**
	 * 列出指定目录下的所有文件
	 * 
	 * @param path
	 *            目录路径
	 */
	void listDirectory(String path) {
		// The path is shown before listing so onKeyDown can read it back to find the parent.
		pathEdit.setText(path);
		names = new ArrayList();
		paths = new ArrayList();
		sizes = new ArrayList();
		File f = new File(path);
		// listFiles returns null when the path is not a readable directory; the list is then shown
		// empty while the path is still displayed.
		File[] files = f.listFiles();
		if (files != null) {
			// 先添加文件夹到lists中
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					names.add(files[i].getName());
					paths.add(files[i].getPath());
					// Folders get an empty size so the three lists stay the same length.
					sizes.add("");
				}

			}
			// 再添加文件到lists中
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					names.add(files[i].getName());
					paths.add(files[i].getPath());
					sizes.add(PhotoFileMyUtil.fileSizeMsg(files[i]));
				}
			}

		}

		// zoomFlag is read at listing time, so a changed setting shows only from the next listing.
		setListAdapter(new PhotoFileListAdapter(this, names, paths, sizes,
				zoomFlag));
	}

	/**
	 * 显示新建对话框
	 */
	private void showNewDialog() {
		AlertDialog dlg;
		dlg = new AlertDialog.Builder(this).create();
		dialogView = LayoutInflater.from(this).inflate(R.layout.photos_new_alert,
				null);
		newView = (TextView) dialogView.findViewById(R.id.new_view);
		newDirRadio = (RadioButton) dialogView.findViewById(R.id.newdir_radio);
		newFileRadio = (RadioButton) dialogView
				.findViewById(R.id.newfile_radio);
		newRadioGroup = (RadioGroup) dialogView.findViewById(R.id.new_radio);
		inputEdit = (EditText) dialogView.findViewById(R.id.new_edit);
		// This looks up the path field in the activity layout, not in the dialog.
		pathEdit = (EditText) findViewById(R.id.path_edit);
		dlg.setView(dialogView);

		newRadioGroup
				.setOnCheckedChangeListener(new NewItemTypeListener(PhotoFileBrowserActivity.this));
		dlg.setButton("确定", new CreateItemClickListener(PhotoFileBrowserActivity.this));
		dlg.setButton2("取消", new BrowserNeutralListener(PhotoFileBrowserActivity.this));
		dlg.show();

	}

	/**
	 * 显示关于对话框
	 */
	private void showAboutDialog() {
		new AlertDialog.Builder(this)
				.setTitle("关于")
				.setMessage(
						"文件管理器                                "
								+ "作者：sample_dev                              完成日期：2012/10/20          "
								+ "     QQ:123456789 谢谢支持。")
				.setPositiveButton("确定",
						new BrowserNoopListener(PhotoFileBrowserActivity.this)).show();
	}

	/**
	 * 显示重命名对话框
	 */
	final void showRenameDialog(File file) {
		AlertDialog dlg;
		dialogView = LayoutInflater.from(this).inflate(R.layout.rename_alert,
				null);
		// The rename field starts with the current name so the user edits it in place.
		inputEdit = (EditText) dialogView.findViewById(R.id.rename_edit);
		inputEdit.setText(file.getName());
		FileRenameClickListener clickListener = new FileRenameClickListener(this, file);
		dlg = new AlertDialog.Builder(this).create();
		dlg.setView(dialogView);
		dlg.setButton("确定", clickListener);
		dlg.setButton2("取消",
				new BrowserSkipListener(PhotoFileBrowserActivity.this));
		dlg.show();
	}

	/**
	 * 显示删除对话框
	 */
	final void showDeleteDialog(File file) {
		new AlertDialog.Builder(this)
				.setTitle("注意")
				.setIcon(R.drawable.alert)
				.setMessage(
						"确定要删除"
								+ (file.isDirectory() ? "文件夹'" : "文件'")
								+ file.getName() + "'吗?")
				.setPositiveButton("确定", new FileDeleteListener(this, file))
				.setNegativeButton("取消",
						new BrowserDismissListener(PhotoFileBrowserActivity.this))
				.show();
	}

	/**
	 * 选中图片
	 */
	final void pickImage(File file) {
		Intent i = new Intent();
		String filename = file.getAbsolutePath();
		// The extension is the text after the last dot; "/a/b.JPG" gives "JPG", which matches
		// case-insensitively, while a name with no dot makes lastIndexOf return -1, so the whole
		// path is compared and fails.
		String ext = filename.substring(filename.lastIndexOf(".") + 1,
				filename.length());
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("png")
				|| ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg")
				|| ext.equalsIgnoreCase("gif")) {
			Bundle bundle = new Bundle();
			bundle.putString("fname", filename);
			i.putExtras(bundle);
			// The chosen path goes back to the starting activity, and finish closes the browser.
			setResult(RESULT_OK, i);
			finish();
		} else {
			MyToast.makeText(PhotoFileBrowserActivity.this,
					"你选择的不是图片格式文件，请重新选择", Toast.LENGTH_SHORT).show();
		}

	}

	public void showSettingDialog() {
		dialogView = LayoutInflater.from(this).inflate(R.layout.setview, null);
		openCheck = (CheckBox) dialogView.findViewById(R.id.checkOpen);
		zoomCheck = (CheckBox) dialogView.findViewById(R.id.checkZoom);

		// Checkboxes are only switched on here when a flag is 1; otherwise they keep their layout
		// state.
		if (zoomFlag == 1) {
			zoomCheck.setChecked(true);
		}
		if (openFlag == 1) {
			openCheck.setChecked(true);
		}
		SettingsSaveListener clickListener = new SettingsSaveListener(this);
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setView(dialogView);
		dlg.setButton("确定", clickListener);
		dlg.setButton2("取消",
				new BrowserIgnoreListener(PhotoFileBrowserActivity.this));
		dlg.show();

	}

	public void showCopyDialog(File file) {
		dialogView = LayoutInflater.from(this).inflate(R.layout.copy_alert,
				null);
		inputEdit = (EditText) dialogView.findViewById(R.id.copy_edit);
		// The copy target starts as the file's own parent folder.
		inputEdit.setText(file.getParent());
		FileCopyClickListener clickListener = new FileCopyClickListener(this, file);
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setView(dialogView);
		dlg.setButton("确定", clickListener);
		dlg.setButton2("取消",
				new NoOpDialogListener(this));
		dlg.show();
	}

	/**
	 * Copies one file into the directory targetSrc, keeping its name: "/sdcard/a.jpg" with "/mnt"
	 * or "/mnt/" both give "/mnt/a.jpg".
	 */
	public boolean copyFile(String fileSrc, String targetSrc) {
		try {
			int byteread = 0;
			int bytesum = 0;
			File sourcefile = new File(fileSrc);
			String fileTar = "";
			if (targetSrc.endsWith(File.separator)) {
				fileTar = targetSrc + sourcefile.getName();
			} else {
				fileTar = targetSrc + File.separator + sourcefile.getName();
			}
			// mkdirs and createNewFile return false when the path already exists; their results
			// are only logged and do not stop the copy.
			boolean flag1 = new File(targetSrc).mkdirs();
			boolean flag2 = new File(fileTar).createNewFile();
			if (flag1 && flag2) {
				GlobalTool.printLog("新建文件成功");
			}
			// If the source does not exist, nothing is copied but the method still returns true,
			// leaving the empty file just created.
			if (sourcefile.exists()) {
				InputStream is = new FileInputStream(fileSrc);
				FileOutputStream fs = new FileOutputStream(fileTar);
				byte[] buffer = new byte[1444];
				// Reads in 1444-byte chunks until read returns -1, writing only the bytes actually
				// read.
				while ((byteread = is.read(buffer)) != -1) {
					bytesum += byteread;
					fs.write(buffer, 0, byteread);
				}
				fs.close();
				is.close();
			}
		} catch (Exception e) {
			return false;
		}
		return true;

	}

	public void showMoveDialog(File file) {
		dialogView = LayoutInflater.from(this).inflate(R.layout.move_alert,
				null);
		inputEdit = (EditText) dialogView.findViewById(R.id.move_edit);
		inputEdit.setText(file.getParent());
		FileMoveListener clickListener = new FileMoveListener(this, file);
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setView(dialogView);
		dlg.setButton("确定", clickListener);
		dlg.setButton2("取消",
				new BrowserCancelListener(PhotoFileBrowserActivity.this));
		dlg.show();
	}

	/**
	 * 复制目录，两个参数都是目录路径
	 */
	public boolean copyDirectory(String dirSrc, String targetSrc) {
		boolean flag = false;
		try {
			File sourcefile = new File(dirSrc);
			String fileTar = targetSrc + File.separator + sourcefile.getName();
			boolean flag1 = new File(fileTar).mkdirs();
			if (flag1) {
				GlobalTool.printLog("/cc/dd/bb新建文件成功");
			}
			// For a source that is not a listable directory, listFiles returns null, the loop
			// throws, and the catch returns false.
			File[] filelist = sourcefile.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				String childSrc = dirSrc + File.separator + filelist[i].getName();
				// A failed child stops the copy with false, so moveDirectory keeps the source.
				if (filelist[i].isFile()) {
					if (!copyFile(childSrc, fileTar)) {
						return flag;
					}
				} else if (!copyDirectory(childSrc, fileTar)) {
					return flag;
				}
			}
		} catch (Exception e) {
			return flag;
		}
		return true;
	}

	/**
	 * Returns true whenever createNewFile throws nothing, including when the file already existed.
	 */
	public boolean createFile(File file) {
		boolean flag = false;
		try {
			file.createNewFile();
			flag = true;
		} catch (Exception e) {
		}
		return flag;
	}

	// 移动操作
	public boolean moveFile(String fileSrc, String targetSrc) {
		boolean flag = false;
		try {
			// A move is a copy followed by deleting the source; the delete result is only logged,
			// so true can be returned while the source remains.
			if (copyFile(fileSrc, targetSrc)) {
				boolean flag1 = new File(fileSrc).delete();
				if (flag1) {
					GlobalTool.printLog("删除文件成功");
				}
				flag = true;
			}
		} catch (Exception e) {
			Log.w("moveFile", "FileNotFoundException");
		}
		return flag;
	}

	/**
	 * Returns true whenever the file existed beforehand, whether or not delete succeeded; a
	 * missing file gives false.
	 */
	public boolean deleteFile(File file) {
		boolean flag = false;
		try {
			if (file.exists()) {
				boolean flag1 = file.delete();
				if (flag1) {
					GlobalTool.printLog("删除文件成功");
				}
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	public boolean moveDirectory(String dirSrc, String targetSrc) {
		boolean flag = false;
		try {
			// True only when the full copy and the recursive delete of the source both report
			// success.
			if (copyDirectory(dirSrc, targetSrc)) {
				if (deleteDirectory(new File(dirSrc))) {
					flag = true;
				}
			}
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Deletes depth-first: a subfolder returning false stops with false, but failed file deletes
	 * are only logged, and an existing folder yields true even if its final delete fails.
	 */
	public boolean deleteDirectory(File file) {
		boolean flag = false;
		try {
			if (file.exists()) {
				File[] filelist = file.listFiles();
				// Like copyDirectory, a null listFiles result throws here and the catch returns
				// false.
				for (int i = 0; i < filelist.length; i++) {
					if (filelist[i].isDirectory()) {
						if (deleteDirectory(filelist[i])) {
						} else {
							return flag;
						}
					} else {
						if (filelist[i].delete()) {
							GlobalTool.printLog("删除文件成功");
						}
					}
				}
				if (file.delete()) {
					GlobalTool.printLog("删除文件成功");
				}
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_browser);
		fileSetDb = new PhotoFileMyAdb(this);
		// Uses the first settings row; when none exists, a row with the default flags 0 and 0 is
		// inserted and read back to learn its _ID.
		fileSetCursor = fileSetDb.getFileSet();
		if (fileSetCursor.moveToFirst()) {
			fileSetId = fileSetCursor.getInt(fileSetCursor
					.getColumnIndex("_ID"));
			zoomFlag = fileSetCursor.getInt(fileSetCursor
					.getColumnIndex("ISZOOM"));
			openFlag = fileSetCursor.getInt(fileSetCursor
					.getColumnIndex("ISOPEN"));
		} else {
			fileSetDb.insertFileSet(zoomFlag, openFlag);
			fileSetCursor = fileSetDb.getFileSet();
			fileSetCursor.moveToFirst();
			fileSetId = fileSetCursor.getInt(fileSetCursor
					.getColumnIndex("_ID"));
		}
		pathEdit = (EditText) findViewById(R.id.path_edit);
		queryButton = (ImageButton) findViewById(R.id.qry_button);
		queryButton.setOnClickListener(queryClickListener);
		// Long presses go through onItemLongClick, while single taps arrive via onListItemClick.
		getListView().setOnItemLongClickListener(this);
		listDirectory(rootPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Menu.FIRST, 0, R.string.dirAddButton).setIcon(
				R.drawable.add);
		menu.add(0, Menu.FIRST + 1, 0, R.string.dirSetButton).setIcon(
				R.drawable.set);
		menu.add(0, Menu.FIRST + 2, 0, R.string.dirAboutButton).setIcon(
				R.drawable.info);
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		String path = (String) paths.get(position);
		File file = new File(path);
		openItem(file, "long");
		// Returning true consumes the long press, so the same row is not also treated as a tap.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back goes up one folder while possible: "/sdcard/DCIM" lists "/sdcard", "/sdcard" lists
		// "/", and at "/" or with a blank path or one without "/" the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pathEdit = (EditText) findViewById(R.id.path_edit);
			String s = pathEdit.getText().toString();
			if ("".equals(pathEdit.getText().toString().trim())
					|| !s.contains("/")) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				File file = new File(pathEdit.getText().toString());

				if (rootPath.equals(pathEdit.getText().toString())) {
					ret = super.onKeyDown(keyCode, event);
				} else {
					listDirectory(file.getParent());
					ret = true;
				}

			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String path = (String) paths.get(position);
		File file = new File(path);
		openItem(file, "short");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Item ids match the order they were added in onCreateOptionsMenu: new, settings, about.
		switch (item.getItemId()) {
		case Menu.FIRST:
			showNewDialog();
			break;
		case Menu.FIRST + 1:
			showSettingDialog();
			break;
		case Menu.FIRST + 2:
			showAboutDialog();
			break;
		}
		// Every item is reported as handled, including ids not matched above.
		return true;
	}

}
