/*
 * Keeps one lazily created Theme and rebuilds the theme folder from the zip beside it. reload
 * empties the folder, extracts each entry, and on any read or extraction error logs it and deletes
 * the folder again, so either a finished extraction or no folder is left.
 */
package cz.dorvezo.theme;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's theme: the downloaded theme zip unpacked into {@link Application#getThemePath()}.
 */
public class Theme
{
	private static final Log LOG = new Log(Theme.class);

	private static Theme sInstance;

	@NonNull
	public static synchronized Theme instance()
	{
		if (sInstance == null)
			sInstance = new Theme();
		return sInstance;
	}

	/**
	 * Unpacks the theme zip (the theme path plus ".zip") into the theme path, replacing what was
	 * there. A zip that cannot be read leaves no theme.
	 */
	public void reload()
	{
		File path = Application.instance().getThemePath();
		if (path == null)
			return;
		try
		{
			// A missing zip ends up here too, as opening it throws FileNotFoundException.
			unzip(new File(path.getPath() + ".zip"), path);
		}
		catch (IOException e)
		{
			LOG.error("Theme not loaded: %s", e);
			deleteTree(path);
		}
	}

	private static void unzip(@NonNull File zip, @NonNull File target) throws IOException
	{
		deleteTree(target);
		// The trailing separator stops a sibling such as "theme2" from passing the prefix test for
		// "theme".
		String root = target.getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
		{
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				File file = new File(target, entry.getName());
				// An entry such as "../x" resolves outside the target and aborts the whole unzip,
				// which reload then cleans up.
				if (!file.getCanonicalPath().startsWith(root))
					throw new IOException("Entry outside the theme: " + entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// Entries can come without entries for their folders, so parent folders are
				// created as needed.
				file.getParentFile().mkdirs();
				copy(in, file);
			}
		}
		// Makes sure the folder exists even for a zip with no entries.
		target.mkdirs();
	}

	private static void copy(@NonNull InputStream in, @NonNull File file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the current entry, which ends the copy without reading
			// into the next one.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
		}
	}

	private static void deleteTree(@Nullable File file)
	{
		// Children go first because File.delete fails on a directory that is not empty.
		File[] children = file == null ? null : file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteTree(child);
		}
		if (file != null)
			file.delete();
	}
}
