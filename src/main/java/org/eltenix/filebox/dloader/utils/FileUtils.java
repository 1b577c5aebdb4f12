/*
 * Static helpers that decide where a download lands and move it there. Extensions feed MimeTypeMap
 * to pick a file type, the type picks a public folder, and partial data lives in a UUID-named temp
 * file until moveFile puts it at a path made unique by generateUniqueFilePath. copyStreamToFile is
 * the shared copy step, used directly and as moveFile's fallback.
 */
package org.eltenix.filebox.dloader.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * File names, types, folders and moves for downloads.
 */
public class FileUtils {
	/** Output folders indexed by file type, in the order of R.array.directories. */
	private static final String[] OUTPUT_DIRECTORIES = { Environment.DIRECTORY_DOWNLOADS,
			Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES };

	/**
	 * Returns the text after the last dot of the file name, or "" when there is none.
	 */
	public static String getFileExtension(String fileName) {
		// lastIndexOf takes only the final suffix: "a.tar.gz" gives "gz", "README" gives "" and
		// "name." gives "".
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/**
	 * Returns the MIME type for the file's extension, or null when it is unknown.
	 */
	public static String getMimeType(File file) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file));
	}

	/**
	 * Returns FILE_TYPE_MUSIC, _IMAGE or _VIDEO from the extension's MIME type, else
	 * FILE_TYPE_DOWNLOAD.
	 */
	public static int getFileType(String fileExtension) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		// No mapping means the download folder; an extension mapped to image/png, for example,
		// gives FILE_TYPE_IMAGE.
		if (mimeType == null) {
			return Constants.FILE_TYPE_DOWNLOAD;
		} else if (mimeType.startsWith("audio/")) {
			return Constants.FILE_TYPE_MUSIC;
		} else if (mimeType.startsWith("image/")) {
			return Constants.FILE_TYPE_IMAGE;
		} else if (mimeType.startsWith("video/")) {
			return Constants.FILE_TYPE_VIDEO;
		}
		return Constants.FILE_TYPE_DOWNLOAD;
	}

	public static int getFileType(File file) {
		return getFileType(getFileExtension(file));
	}

	/**
	 * Returns the public folder for a file type: Download, Music, Pictures or Movies.
	 */
	public static File getOutputDirectory(int fileType) {
		// fileType indexes the array directly, so only 0 to 3 are valid; anything else throws
		// ArrayIndexOutOfBoundsException.
		return Environment.getExternalStoragePublicDirectory(OUTPUT_DIRECTORIES[fileType]);
	}

	/**
	 * Returns the folder for partial downloads. It is not created here.
	 */
	public static File getTempDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ Constants.APP_PACKAGE + "/cache");
	}

	/**
	 * Returns a new unique file in the temp folder. The file itself is not created.
	 */
	public static File generateTempFile() {
		return new File(getTempDirectory(), UUID.randomUUID().toString());
	}

	/**
	 * Creates the folder and its parents; an existing folder is fine.
	 */
	public static void forceMkdir(File directory) throws IOException {
		// mkdirs returns false both on failure and when the folder already exists, so isDirectory
		// tells them apart; a plain file at that path still throws.
		if (!directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("Cannot create directory " + directory);
		}
	}

	/**
	 * Returns where the completion sound is installed, in the public Notifications folder.
	 */
	public static File getNotificationSoundFile() {
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_NOTIFICATIONS), "download_completed.ogg");
	}

	/**
	 * Writes the stream to the file, creating missing parent folders, and closes the stream. A
	 * partly written file is deleted.
	 */
	public static void copyStreamToFile(InputStream inputStream, File file) throws IOException {
		OutputStream outputStream = null;
		try {
			forceMkdir(file.getParentFile());
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			// Closing inside the try means a failing close also deletes the file and rethrows.
			outputStream.close();
		} catch (IOException e) {
			// outputStream is null here when the folder or the stream could not be created.
			IOUtils.closeQuietly(outputStream);
			file.delete();
			throw e;
		} finally {
			// Runs on every path, so the input stream is closed even when nothing was written.
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Returns the usable bytes on the volume that holds the file, or would hold it.
	 */
	public static long getFreeSpace(File file) {
		// The absolute path lets the walk climb to the root: for Download/new/a.zip with only
		// Download present, Download's volume is measured.
		File existing = file.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		// 0 when no part of the path exists.
		return existing != null ? existing.getUsableSpace() : 0;
	}

	/**
	 * Returns the path when no file is there, else the same name with -1, -2... before the
	 * extension.
	 */
	public static File generateUniqueFilePath(File file) {
		File result = file;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String baseName = dot < 0 ? name : name.substring(0, dot);
		String extension = dot < 0 ? "" : name.substring(dot);
		// Each try rebuilds the name from the original base and extension: with song.mp3 and
		// song-1.mp3 present the result is song-2.mp3, and a.tar.gz becomes a.tar-1.gz.
		for (int i = 1; result.exists(); i++) {
			result = new File(file.getParentFile(), baseName + "-" + i + extension);
		}
		return result;
	}

	/**
	 * Moves the file, creating the target's parent folders. Falls back to copy and delete when a
	 * rename is not possible, e.g. across volumes.
	 */
	public static void moveFile(File from, File to) throws IOException {
		forceMkdir(to.getParentFile());
		if (!from.renameTo(to)) {
			// copyStreamToFile closes the input stream, and a copy that throws skips the delete,
			// so from stays in place.
			copyStreamToFile(new FileInputStream(from), to);
			from.delete();
		}
	}

	/**
	 * Deletes the file when it exists; null is allowed.
	 */
	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
