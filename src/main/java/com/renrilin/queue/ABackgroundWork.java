package com.renrilin.queue;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for items run by BackgroundWorkQueue. The queue sets the enqueue timestamp, and the result
 * code starts at RESULT_NOT_SET (-1) until the work sets it.
 */
public abstract class ABackgroundWork {
	public enum ResultCode {
		RESULT_NOT_SET(-1), RESULT_SUCCESS(0), RESULT_FAIL(1), RESULT_REDUNDANT(2), RESULT_SESSION_CLOSED(3);

		private static final Map<Integer, ResultCode> lookup = new HashMap<Integer, ResultCode>();
		static {
			for (ResultCode rc : ResultCode.values()) {
				lookup.put(rc.getCode(), rc);
			}
		}

		private int code;

		private ResultCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for a code with no constant, such as 7.
		 */
		public static ResultCode get(int code) {
			return lookup.get(code);
		}
	}

	private long enqueueTimestamp;
	private final String workName;
	private long durationTime = 0;
	private int resultCode = ResultCode.RESULT_NOT_SET.getCode();;

	public ABackgroundWork() {
		this(null);
	}

	public ABackgroundWork(String workName) {
		// A null name falls back to the concrete subclass's simple name.
		this.workName = (workName != null ? workName : this.getClass().getSimpleName());
	}

	public String getWorkName() {
		return this.workName;
	}

	public long getEnqueueTimestamp() {
		return enqueueTimestamp;
	}

	public void setEnqueueTimestamp(long enqueueTimestamp) {
		this.enqueueTimestamp = enqueueTimestamp;
	}

	public long getDurationTime() {
		return durationTime;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setDurationTime(long duration) {
		this.durationTime = duration;
	}

	/**
	 * Runs the work we want to do in the background. This is run in the context of the BackgroundWorker thread
	 */
	public abstract void performWork();

	/**
	 * Returns true if work should be performed, false if it can be ignored.
	 */
	public abstract boolean isValid();

	/**
	 * An integer indicating the priority of a work item. Higher integer values have higher priority. Work items with
	 * higher priority are executed before those with lower priority.
	 */
	public abstract int getPriority();

	/**
	 * A id sufficient to identify the work item. Preferably not "toString" friendly so it doesn't show
	 * up in program generated string.
	 */
	public abstract String getId();

	/**
	 * A id tag that describes getId.
	 */
	public String getIdTag() {
		// Tag printed next to getId() in queue telemetry; override it when the id is not a session
		// id.
		return "sessionID";
	}

	/**
	 * getId is left out so the id stays out of generated strings.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(hashCode()).append("[ ");
		buffer.append("workName = ").append(getWorkName());
		buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
		buffer.append(", priority = ").append(getPriority());
		buffer.append("]");
		return buffer.toString();
	}
}
