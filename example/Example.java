/*
 * Runs once from main, in order: a plan id, an event sent to a listener, an exception message,
 * then the life of an archive key. The key is made by the latest factory and encrypted with a
 * password. It is then stored as text and read back using the encryptor's encryption type. A
 * second encryptor with the same password unlocks it, and the unlocked key supplies a cipher pair
 * that encrypts and decrypts one block. Each step prints its result, so the output shows whether
 * each round trip held.
 */
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.PasswordBasedKeyEncryptor;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.event.Event;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.PlanUid;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Uses the library's own classes: a typed id, an event published to a listener, a message with placeholders, and an
 * archive key that is protected with a password, stored, read back, unlocked and used to encrypt a block.
 * Run from the repository root: java -cp target/classes:$(cat target/cp.txt) example/Example.java
 */
public class Example {

	/**
	 * The plan id is handed to the superclass as the event source, which is what the watcher
	 * prints through getSource.
	 */
	public static class PlanChangedEvent extends Event {
		private static final long serialVersionUID = 1L;

		public PlanChangedEvent(PlanUid planUid) {
			super(planUid);
		}
	}

	/**
	 * Holds no state and only prints the event's name and source, so a printed line is the sign
	 * that send reached it.
	 */
	public static class PlanWatcher {
		public void handleEvent(PlanChangedEvent event) {
			System.out.println("listener received " + event.getName() + " for plan " + event.getSource());
		}
	}

	/** The program using the library hands in its crypto fallback; this one just runs the code. */
	static final ICode42CryptoFallback FALLBACK = new ICode42CryptoFallback() {
		// Calls the supplier directly and returns its result, so every encryption in this run uses
		// the providers already installed.
		@Override
		public <T> T withNonFipsProviders(SecuritySupplier<T> supplier) throws GeneralSecurityException {
			return supplier.get();
		}
	};

	public static void main(String[] args) throws Exception {
		// One id is built from the string "42" and the other by PlanUid.of from the number 42; the
		// printed boolean shows whether the two compare equal.
		PlanUid planUid = new PlanUid("42");
		System.out.println("plan uid " + planUid + " equals PlanUid.of(42): " + planUid.equals(PlanUid.of(42)));

		Publisher publisher = new Publisher();
		// Registration comes before send, so the watcher is in place for PlanChangedEvent when the
		// event goes out.
		publisher.addListener(new Listener(new PlanWatcher()), PlanChangedEvent.class);
		publisher.send(new PlanChangedEvent(planUid));

		// The {} in the message is filled from planUid, and the trailing exception is printed as
		// the cause on the next line.
		DebugRuntimeException e = new DebugRuntimeException("plan {} failed", planUid, new IllegalStateException("disk full"));
		System.out.println(e.getMessage() + ", caused by " + e.getCause());

		IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getLatestFactory();
		IArchiveKey key = factory.createArchiveKeyFactory().createArchivePasswordKey();
		System.out.println("key: " + key);

		// The encryptor holds the password and is used twice: to encrypt the key, and later
		// through getEncryptionType to tell deserialize what kind of record the stored text is.
		PasswordBasedKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "archive pw");
		String stored = factory.createEncryptedArchiveKeySerializer().serialize(encryptor.encrypt(key));
		// substring(0, 60) needs the stored text to be at least 60 characters long.
		System.out.println("stored encrypted key: " + stored.substring(0, 60) + "...");

		IEncryptedArchiveKey read = factory.createEncryptedArchiveKeySerializer()
			.deserialize(encryptor.getEncryptionType(), stored);
		// A new encryptor built with the same password unlocks the record, so unlocking depends on
		// the password and not on the instance that encrypted it.
		IArchiveKey unlocked = read.getArchiveKey(factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "archive pw"));
		System.out.println("unlocked with the password: " + key.equals(unlocked));
		// The key tests assert that decrypting with a wrong password returns null rather than
		// throwing, so this prints null.
		System.out.println("wrong password gives: "
			+ factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "guess").decrypt(read));

		// The same cipher pair, picked by the enterprise cipher code, both encrypts and decrypts,
		// so the printed text should be the original sentence.
		ICipherPair cipher = unlocked.getBackupCiphers().getCipherPair(BackupCiphers.getCipherCodeEnterprise());
		byte[] block = cipher.encrypt("a block of file data".getBytes(StandardCharsets.UTF_8));
		System.out.println(BackupCiphers.getCipherCodeEnterprise() + " block of " + block.length + " bytes decrypts to: "
			+ new String(cipher.decrypt(block), StandardCharsets.UTF_8));
	}
}
