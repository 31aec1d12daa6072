import com.renrilin.event.Event;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.PlanUid;

/**
 * Uses the library's own classes: a typed id, an event published to a listener, and a message with placeholders.
 * Run from the repository root: java -cp target/classes:$(cat target/cp.txt) example/Example.java
 */
public class Example {

	public static class PlanChangedEvent extends Event {
		private static final long serialVersionUID = 1L;

		public PlanChangedEvent(PlanUid planUid) {
			super(planUid);
		}
	}

	public static class PlanWatcher {
		public void handleEvent(PlanChangedEvent event) {
			System.out.println("listener received " + event.getName() + " for plan " + event.getSource());
		}
	}

	public static void main(String[] args) {
		PlanUid planUid = new PlanUid("42");
		System.out.println("plan uid " + planUid + " equals PlanUid.of(42): " + planUid.equals(PlanUid.of(42)));

		Publisher publisher = new Publisher();
		publisher.addListener(new Listener(new PlanWatcher()), PlanChangedEvent.class);
		publisher.send(new PlanChangedEvent(planUid));

		DebugRuntimeException e = new DebugRuntimeException("plan {} failed", planUid, new IllegalStateException("disk full"));
		System.out.println(e.getMessage() + ", caused by " + e.getCause());
	}
}
