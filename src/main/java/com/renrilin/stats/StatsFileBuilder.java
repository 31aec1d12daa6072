/*
 * Writes one timestamped status file per build call into a job directory under a root directory,
 * then prunes old status files at most once per day. The constructors and setRootDirName derive
 * rootDir and jobDir from rootDirName and the job name. build names the file from the current
 * time, fills it through write, and runs cleanupOldFiles when today's value from Time.getToday()
 * is later than lastCleanupDate. Errors while writing or cleaning are logged as warnings and never
 * thrown to the caller.
 */
package com.renrilin.stats;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StatsFileBuilder<T> {

	private static final Logger log = LoggerFactory.getLogger(StatsFileBuilder.class);

	@VisibleForTesting
	static final DateTimeFormatter TS_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd_HHmmss");
	public static final String STATUS_FILE_EXTENSION = ".stats";

	/**
	 * Without the system property the root is ".", the process working directory.
	 */
	private String rootDirName = SystemProperties.getOptional("c42.batchjob.status.dir", ".");
	private File rootDir = null;
	private File jobDir = null;
	private String dirName = null;
	private int historyDays = 30;
	/**
	 * Starting at zero makes the first build on any instance run a cleanup.
	 */
	private long lastCleanupDate = 0;

	public StatsFileBuilder() {
		this("MiscellaneousStats");
	}

	public StatsFileBuilder(String jobName) {
		dirName = jobName;
		rootDir = new File(rootDirName);
		// Stripping one trailing slash turns a root of "stats/" and job "Job" into "stats/Job"
		// rather than "stats//Job".
		jobDir = new File(rootDirName.replaceFirst("/$", "") + "/" + dirName);
	}

	public void build() {
		this.build(null);
	}

	public void build(T statsObject) {
		if (log.isTraceEnabled()) {
			log.trace("Logging batch status for " + dirName + " to " + rootDir.getAbsolutePath());
		}

		// grab a timestamp for the file name
		String statusFileString = jobDir.getAbsolutePath() + "/" + TS_FORMAT.print(Time.getNowInMillis()) + STATUS_FILE_EXTENSION;
		File statusFile = new File(statusFileString);
		FileUtility.ensurePath(statusFile);

		try (FileWriter writer = new FileWriter(statusFile);) {
			write(writer, statsObject);
			if (log.isTraceEnabled()) {
				log.trace("Batch status log saved to " + statusFile.getAbsolutePath());
			}

			// Cleanup sits inside the try after the write, so a failed write skips cleanup, and a
			// cleanup failure is reported by the same warning as a failed write.
			if (Time.getToday().getTime() > lastCleanupDate) {
				cleanupOldFiles(jobDir);
			}
		} catch (Exception e) {
			log.warn(dirName + " job completed successfully but was not able to create the status file: " + statusFile.getAbsolutePath(), e);
		}
	}

	/**
	 * A null object yields the single line "success"; a Map yields one key=value line per entry in
	 * the map's iteration order, with null keys or values printed as "null"; anything else is
	 * written as its toString with no trailing newline.
	 */
	public void write(FileWriter writer, T statsObject) throws IOException {
		//TODO: maybe we could do with a specific writer for an object
		if (statsObject == null) {
			writer.write("success\n");
		} else if (statsObject instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) statsObject;
			Iterator<?> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				writer.write(String.valueOf(entry.getKey()));
				writer.write("=");
				writer.write(String.valueOf(entry.getValue()));
				writer.write("\n");
			}
		} else if (statsObject != null) {
			writer.write(statsObject.toString());
		}
	}

	public int getHistoryDays() {
		return historyDays;
	}

	/**
	 * Use this method to allow RunJobStatus files to persist for more than the default 30 days.
	 */
	public void setHistoryDays(int historyDays) {
		// Zero or negative values are ignored and the previous history length stays.
		if (historyDays > 0) {
			this.historyDays = historyDays;
		}
	}

	public String getRootDirName() {
		return rootDirName;
	}

	/**
	 * Use this method to change how RunJobStatus files are written. Default is
	 * ${c42.batchjob.status.dir} defined in the system.properties.
	 * Technically, any directory can be used, but DO NOT specify a
	 * directory that already contains other files unrelated to this job.
	 */
	public void setRootDirName(String rootDirName) {
		this.rootDirName = rootDirName;
		this.rootDir = new File(this.rootDirName);
		// Both File objects are rebuilt so the next build and cleanup use the new root; the job
		// name is kept.
		this.jobDir = new File(this.rootDirName.replaceFirst("/$", "") + "/" + dirName);
	}

	private void cleanupOldFiles(File dir) {
		// Recorded before deleting, so failed deletions are not retried until the day value
		// advances.
		lastCleanupDate = Time.getToday().getTime();
		FileFilter oldFileFilter = new OldFileFilter(getHistoryDays());
		int deleteCount = 0;
		// listFiles returns null when the directory cannot be listed, in which case the loop
		// throws and build's catch logs the warning.
		for (File f : dir.listFiles(oldFileFilter)) {
			if (f.delete()) {
				deleteCount++;
				log.trace("Removed " + f.getAbsolutePath());
			} else {
				log.warn("Not able to delete this old status file: " + f.getAbsolutePath());
			}
		}
		if (deleteCount > 0) {
			log.info("Removed " + deleteCount + " old status files for " + dirName);
		}
	}

	private static class OldFileFilter implements FileFilter {

		private long cutoff;

		public OldFileFilter(int daysOld) {
			// remove the time portion
			cutoff = Time.getToday().getTime() - 86400000L * daysOld;
		}

		@Override
		public boolean accept(File file) {
			if (!file.isFile()) {
				return false;
			}
			if (!file.getName().endsWith(STATUS_FILE_EXTENSION)) {
				return false;
			}
			// Strictly older only: a file modified exactly at the cutoff is kept.
			return file.lastModified() < cutoff;
		}
	};
}
