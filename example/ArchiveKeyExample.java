import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.PasswordBasedKeyEncryptor;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.jce.ICode42CryptoFallback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Makes an archive key, protects it with a password, stores and reads it back, and encrypts a block with it.
 * Run from the repository root: java -cp target/classes:$(cat target/cp.txt) example/ArchiveKeyExample.java
 */
public class ArchiveKeyExample {

	/** The program using the library hands in its crypto fallback; this one just runs the code. */
	static final ICode42CryptoFallback FALLBACK = new ICode42CryptoFallback() {
		@Override
		public <T> T withNonFipsProviders(SecuritySupplier<T> supplier) throws GeneralSecurityException {
			return supplier.get();
		}
	};

	public static void main(String[] args) throws Exception {
		IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getLatestFactory();
		IArchiveKey key = factory.createArchiveKeyFactory().createArchivePasswordKey();
		System.out.println("key: " + key);

		PasswordBasedKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "archive pw");
		String stored = factory.createEncryptedArchiveKeySerializer().serialize(encryptor.encrypt(key));
		System.out.println("stored encrypted key: " + stored.substring(0, 60) + "...");

		IEncryptedArchiveKey read = factory.createEncryptedArchiveKeySerializer()
			.deserialize(encryptor.getEncryptionType(), stored);
		IArchiveKey unlocked = read.getArchiveKey(factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "archive pw"));
		System.out.println("unlocked with the password: " + key.equals(unlocked));
		System.out.println("wrong password gives: "
			+ factory.createPasswordBasedArchiveKeyEncryptor(FALLBACK, "guess").decrypt(read));

		ICipherPair cipher = unlocked.getBackupCiphers().getCipherPair(BackupCiphers.getCipherCodeEnterprise());
		byte[] block = cipher.encrypt("a block of file data".getBytes(StandardCharsets.UTF_8));
		System.out.println(BackupCiphers.getCipherCodeEnterprise() + " block of " + block.length + " bytes decrypts to: "
			+ new String(cipher.decrypt(block), StandardCharsets.UTF_8));
	}
}
