/*
 * Stores, reads and deletes text files under an "achiever974" folder in the app's private data
 * directory, arranged as folder/file pairs. Write and read failures are printed and swallowed, so
 * callers see a missing result rather than an exception.
 */
package com.galrarel.achiever974.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class ReadWriteJsonFileUtils {
	Context context;

	public ReadWriteJsonFileUtils(Context context) {
		this.context = context;
	}

	public void createJsonFileData(String folderName, String fileName, String fileData) {
		try {
			// For folder "user" and file "a.json" the file lands at
			// <dataDir>/achiever974/user/a.json.
			String saveFilePath = context.getApplicationInfo().dataDir + "/achiever974/" + folderName + File.separator;
			File folder = new File(saveFilePath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// FileWriter without an append flag overwrites any existing file with the same name.
			try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + fileName)) {
				writer.write(fileData);
				writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing or reading fails, and otherwise the whole file as
	 * text.
	 */
	public String readJsonFileData(String folderName, String fileName) {
		String jsonString = null;
		try {
			File f = new File(context.getApplicationInfo().dataDir + "/achiever974/" + folderName + "/" + fileName);
			if (!f.exists()) {
				return jsonString;
			}
			try (FileInputStream is = new FileInputStream(f)) {
				// For a local file, available() gives the remaining size, so one read fills the
				// buffer; bytes decode with the platform default charset.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				jsonString = new String(buffer);
			}
			return jsonString;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	public void deleteFile() {
		// Deletes each folder's files first, since File.delete() removes only an empty folder.
		File file = new File(context.getApplicationInfo().dataDir + "/achiever974/");
		File[] files = file.listFiles();
		// listFiles() returns null when the directory does not exist yet
		if (files == null)
			return;
		for (File f : files) {
			File[] inner = f.listFiles();
			if (inner != null)
				for (File g : inner)
					g.delete();
			f.delete();
		}
	}

	/**
	 * Does nothing when the file is absent, and leaves the folder in place even when it becomes
	 * empty.
	 */
	public void deleteFile(String folderName, String fileName) {
		File file = new File(context.getApplicationInfo().dataDir + "/achiever974/" + folderName + "/" + fileName);
		if (file.exists())
			file.delete();
	}
}
