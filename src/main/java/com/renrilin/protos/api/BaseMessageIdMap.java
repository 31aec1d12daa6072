package com.renrilin.protos.api;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A static registry of the protobuf messages that can be sent: every generated message class under
 * {@value #PROTOS_PACKAGE} whose descriptor carries message options is found on the classpath and mapped by its uid,
 * its class and its legacy type name. Two messages declaring one uid (or one legacy type name) are refused.
 */
public class BaseMessageIdMap {

	private static final Logger log = LoggerFactory.getLogger(BaseMessageIdMap.class);

	/** The package whose generated message classes are registered. */
	public static final String PROTOS_PACKAGE = "com.renrilin.protos";

	private final Map<Short, Code42MessageOptions> optionsByUid = new HashMap<>();
	private final Map<Class<?>, Code42MessageOptions> optionsByClass = new HashMap<>();
	private final Map<String, Code42MessageOptions> optionsByLegacyTypeName = new HashMap<>();
	private final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

	/**
	 * The holder class defers the classpath scan and the build until the first static getter is
	 * called. Class initialization runs it exactly once and publishes it to every thread. A
	 * duplicate uid thrown here surfaces as ExceptionInInitializerError on first use and
	 * NoClassDefFoundError after that.
	 */
	private static final class Holder {
		private static final BaseMessageIdMap INSTANCE = new BaseMessageIdMap(findMessageClasses());
	}

	/**
	 * Builds a map of the given message classes.
	 * 
	 * @throws IllegalStateException if two of them declare the same uid or the same legacy type name
	 */
	BaseMessageIdMap(Collection<Class<? extends GeneratedMessage>> messageClasses) {
		// All messages of one .proto file share the outermost generated class, which holds
		// registerAllExtensions. Walking up getEnclosingClass reaches it even for nested messages,
		// and the set registers each file's extensions only once.
		Set<Class<?>> files = new HashSet<>();
		for (Class<? extends GeneratedMessage> clazz : messageClasses) {
			Class<?> file = clazz;
			while (file.getEnclosingClass() != null) {
				file = file.getEnclosingClass();
			}
			try {
				if (files.add(file)) {
					file.getMethod("registerAllExtensions", ExtensionRegistry.class).invoke(null, extensionRegistry);
				}
				// getDescriptor is static on generated classes, hence invoke(null).
				Descriptor descriptor = (Descriptor) clazz.getMethod("getDescriptor").invoke(null);
				Code42MessageOptions options = Code42MessageOptions.read(clazz, descriptor);
				if (options != null) {
					add(options);
				}
			} catch (ReflectiveOperationException e) {
				// Any GeneratedMessage subtype found in the package without these static methods
				// fails the whole registry, not just itself.
				throw new IllegalStateException("Not a generated protobuf message: " + clazz.getName(), e);
			}
		}
		log.debug("Registered {} protobuf messages", optionsByUid.size());
	}

	private void add(Code42MessageOptions options) {
		// putIfAbsent keeps the first class seen for a uid so the exception can name both classes.
		Code42MessageOptions other = optionsByUid.putIfAbsent(options.getMessageUid(), options);
		if (other != null) {
			throw new IllegalStateException("Message uid " + options.getMessageUid() + " is declared by both "
					+ other.getClazz().getName() + " and " + options.getClazz().getName());
		}
		optionsByClass.put(options.getClazz(), options);
		// A legacy type name is optional, so only messages that declare one are indexed by it.
		if (options.getLegacyTypeName() != null) {
			other = optionsByLegacyTypeName.putIfAbsent(options.getLegacyTypeName(), options);
			if (other != null) {
				throw new IllegalStateException("Legacy type " + options.getLegacyTypeName() + " is declared by both "
						+ other.getClazz().getName() + " and " + options.getClazz().getName());
			}
		}
	}

	private static Set<Class<? extends GeneratedMessage>> findMessageClasses() {
		// The input filter limits scanning to this package and its subpackages. getSubTypesOf also
		// returns indirect subtypes.
		Reflections reflections = new Reflections(new ConfigurationBuilder()
				.forPackages(PROTOS_PACKAGE)
				.filterInputsBy(new FilterBuilder().includePackage(PROTOS_PACKAGE))
				.setScanners(Scanners.SubTypes));
		return reflections.getSubTypesOf(GeneratedMessage.class);
	}

	/**
	 * @return the options of the message with this uid, or null if no message has it
	 */
	public static Code42MessageOptions getOptionsByUid(short messageUid) {
		return Holder.INSTANCE.optionsByUid.get(messageUid);
	}

	/**
	 * @return the options of this message class, or null if it has none
	 */
	public static Code42MessageOptions getOptionsByClass(Class<?> clazz) {
		return Holder.INSTANCE.optionsByClass.get(clazz);
	}

	/**
	 * @return the options of this message's type, or null if it has none
	 */
	public static Code42MessageOptions getOptionsByMessage(Message message) {
		// A null message gives null rather than failing.
		return message == null ? null : getOptionsByClass(message.getClass());
	}

	public static boolean hasOptionsForUid(short messageUid) {
		return Holder.INSTANCE.optionsByUid.containsKey(messageUid);
	}

	/**
	 * @return the registry of the extensions declared in the registered messages' files, for parsing them
	 */
	public static ExtensionRegistry getExtensionRegistry() {
		return Holder.INSTANCE.extensionRegistry;
	}

	public static boolean hasLegacyTypeNameForMessage(Message message) {
		return getLegacyTypeNameForMessage(message) != null;
	}

	/**
	 * @return the canonical class name of the legacy message that this message stands for, or null
	 */
	public static String getLegacyTypeNameForMessage(Message message) {
		Code42MessageOptions options = getOptionsByMessage(message);
		return options == null ? null : options.getLegacyTypeName();
	}

	/**
	 * @return true if a registered protobuf message stands for the legacy message of this canonical class name
	 */
	public static boolean hasMessageForLegacyTypeName(String legacyTypeName) {
		return Holder.INSTANCE.optionsByLegacyTypeName.containsKey(legacyTypeName);
	}
}
