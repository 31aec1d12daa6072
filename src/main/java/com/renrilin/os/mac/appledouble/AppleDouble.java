/*
 * Keeps extra Mac file data, such as Finder info or a resource fork, in a companion "._" file
 * beside the data file, in the AppleDouble layout. Each add reads any existing companion file into
 * a set of entries, replaces the entry with the same id and rewrites the whole file: a 26-byte
 * header, one 12-byte header per entry and then each entry's payload. A resource fork is copied
 * from its own file: its entry header reserves the length, and the bytes are appended after the
 * rewrite.
 */
package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

/**
 *
 * AppleDouble is a file format defined by Apple of representing all the forks and attributes of a Mac or Windows file
 * in a single file on another file system, such as that used on Unix or Macintosh machines that run Windows, typically
 * within a .zip file. Apple Double encodes all the subordinate artifacts of a Mac file into a separate file with the ._
 * prefix.
 */
public final class AppleDouble {
	private static final Logger log = LoggerFactory.getLogger(AppleDouble.class);
	public static final String DOT_UNDERSCORE_PREFIX = "._";
	private static final int MAGIC_NUMBER = 0x00051607;
	private static final int VERSION_NUMBER = 0x00020000;
	private static final byte[] FILLER = new byte[16];
	/**
	 * 26 bytes: magic (4) + version (4) + filler (16) + entry count (2).
	 */
	private static final int FILE_HEADER_LEN = 26;
	/**
	 * Each entry header holds three big-endian ints: id, offset and length.
	 */
	private static final int ENTRY_HEADER_LEN = 12;

	public interface EntryId {
		int DATA_FORK = 1;
		int RESOURCE_FORK = 2;
		int FILE_NAME = 3;
		int COMMENT = 4;
		int BW_ICON = 5;
		int COLOR_ICON = 6;
		// There is no #7
		int FILE_DATES = 8;
		int FINDER_INFO = 9;
		int MAC_FILE_INFO = 10;
		int PRODOS_FILE_INFO = 11;
		int MSDOS_FILE_INFO = 12;
		int AFP_SHORT_NAME = 13;
		int AFP_FILE_INFO = 14;
		int AFP_DIR_ID = 15;
	}

	/**
	 * An entry with null data still counts its length when offsets are laid out, but write emits
	 * no bytes for it.
	 */
	private static class Entry implements Comparable<Entry> {
		/*
		 * Entry IDs from 1 thru 0x7fffffff are reserved by Apple. Entries with IDs from 0x80000000 thru 0xffffffff can
		 * be used by developers for application-specific data.
		 */
		int entryId;
		int offset;
		int length;
		byte[] data;

		public Entry(int entryId) {
			super();
			this.entryId = entryId;
		}

		public Entry(int entryId, byte[] data) {
			super();
			this.entryId = entryId;
			this.data = data;
			this.length = data.length;
		}

		public Entry(int entryId, int offset, int length) {
			super();
			this.entryId = entryId;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public int compareTo(Entry o) {
			int first = entryId;
			int second = o.entryId;
			return second < first ? -1 : second == first ? 0 : 1;
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
			buffer.append("entryId = ").append(entryId);
			buffer.append(", offset = ").append(offset);
			buffer.append(", length = ").append(length);
			buffer.append(", data = ").append(ByteArray.toString(data));
			buffer.append("]");
			return buffer.toString();
		}
	}

	public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("addEntry for dataFile=" + dataFile + ",  entryId=" + entryId + ", entryData.length="
					+ entryData.length);
		}
		assert entryId != EntryId.FINDER_INFO || entryData.length == 32;
		// The length argument is ignored when data is given, because the length is then taken from
		// the array.
		return addEntry(dataFile, entryId, entryData, -1);
	}

	public static File addResouceData(File dataFile, File resourceData) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("addResouceData for dataFile=" + dataFile + ",  resourceData=" + resourceData + "; length="
					+ resourceData.length());
		}
		// Entry lengths are stored as ints, so larger resource files are refused before the cast.
		if (resourceData.length() > Integer.MAX_VALUE) {
			throw new RuntimeException("Resource data TOO LARGE resourceData.length()="
					+ resourceData.length() + "; " + resourceData);
		}
		// Passing null data with the file's length reserves the entry's space in the header;
		// appendData then writes those bytes at the end of the file.
		File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());
		appendData(resourceData, dotFile);
		return dotFile;
	}

	private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
		assert entryId != EntryId.FINDER_INFO || entryData.length == 32;
		TreeSet<Entry> entries = new TreeSet<Entry>();
		File dotFile = getDotUnderscoreFile(dataFile);
		// An existing non-empty companion file is read first, so entries already stored under
		// other ids are kept.
		if (dotFile.exists() && dotFile.length() > 0) {
			entries = readEntries(dotFile);
		}

		final Entry entry;
		if (entryData != null) {
			entry = new Entry(entryId, entryData);
		} else {
			entry = new Entry(entryId);
			entry.length = length;
		}
		// Add alone would keep the old entry with the same id, so it is removed first to let the
		// new data win.
		entries.remove(entry);
		entries.add(entry);
		write(dotFile, entries);
		return dotFile;
	}

	private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);
		ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);
		int outputLength = getOutputLength(entries);
		ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);
		int numEntries = entries.size();
		header.putInt(MAGIC_NUMBER);
		header.putInt(VERSION_NUMBER);
		header.put(FILLER);
		header.putShort((short) numEntries);
		header.flip();
		bytesToWrite.put(header);
		// Payloads begin right after all headers; for example, Finder info (id 9, 32 bytes) and a
		// resource fork (id 2, 100 bytes) get offsets 50 and 82.
		int offset = FILE_HEADER_LEN + numEntries * ENTRY_HEADER_LEN;
		for (Entry entry : entries) {
			entryHeader.clear();
			entry.offset = offset;
			entryHeader.putInt(entry.entryId);
			entryHeader.putInt(entry.offset);
			entryHeader.putInt(entry.length);
			entryHeader.flip();
			bytesToWrite.put(entryHeader);
			offset += entry.length;
		}
		// Payloads go out in the same order used to assign offsets, so each one lands at the
		// offset written in its header.
		for (Entry entry : entries) {
			if (entry.data != null) {
				bytesToWrite.put(entry.data);
			}
		}
		bytesToWrite.flip();
		// The old file is deleted first, so a longer previous file leaves no trailing bytes.
		dotFile.delete();
		FileUtility.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);
	}

	private static void appendData(File inputFile, File outputFile) throws IOException {
		try (
				FileInputStream fis = new FileInputStream(inputFile);
				RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
				FileChannel in = fis.getChannel();
				FileChannel out = raf.getChannel()
		) {
			// Appends from the current end of the output, just after the headers and payloads that
			// write produced.
			long size = out.size();
			out.position(size);
			long transferTo = in.transferTo(0, inputFile.length(), out);
			log.trace("Transferred numBytes={} from {} to {}", transferTo, inputFile, outputFile);
		}
	}

	private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
		byte[] bytes = FileUtility.readBytes(dotFile.getAbsolutePath());
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		int readMagicNumber = buf.getInt();
		if (readMagicNumber != MAGIC_NUMBER) {
			throw new RuntimeException("Invalid magicNumber!");
		}
		int readVersionNumber = buf.getInt();
		if (readVersionNumber != VERSION_NUMBER) {
			throw new RuntimeException("Invalid versionNumber!");
		}
		buf.position(buf.position() + FILLER.length);
		// The count is read as a signed short, the same width that write stores.
		int numEntries = buf.getShort();
		TreeSet<Entry> entries = new TreeSet<Entry>();
		for (int i = 0; i < numEntries; i++) {
			int entryId = buf.getInt();
			int offset = buf.getInt();
			int length = buf.getInt();
			Entry entry = new Entry(entryId, offset, length);
			entries.add(entry);
		}
		// All headers are read first; a second pass then loads each payload from its stored offset
		// and length.
		for (Entry entry : entries) {
			buf.position(entry.offset);
			byte[] data = new byte[entry.length];
			buf.get(data);
			entry.data = data;

		}
		return entries;

	}

	private static int getOutputLength(TreeSet<Entry> entries) {
		// Counts only entries with data, so a resource-fork entry whose bytes are appended later
		// adds its header but not its payload; the example above gives 26 + 24 + 32 = 82 bytes.
		int outputLenth = FILE_HEADER_LEN;
		outputLenth += entries.size() * ENTRY_HEADER_LEN;
		for (Entry entry : entries) {
			if (entry.data != null) {
				outputLenth += entry.data.length;
			}
		}
		return outputLenth;
	}

	public static File getDotUnderscoreFile(File dataFile) {
		// Builds the companion path from the data file with the "._" prefix, which
		// FileUtility.prepend adds.
		String dotUndPath = FileUtility.prepend(dataFile, DOT_UNDERSCORE_PREFIX);
		return new File(dotUndPath);
	}
}
