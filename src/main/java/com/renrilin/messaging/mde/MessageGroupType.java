package com.renrilin.messaging.mde;

import com.renrilin.protos.shared.TransportMessages;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A group of messages.  Generally all messages of a certain type need to be routed to a specific thread pool.
 */
@SuppressWarnings("unchecked")
public enum MessageGroupType {
    /**
     * Listed classes belong to this group unless they carry a MessageGroup annotation naming
     * another group. The set keeps each class only once.
     */
    BACKUP(
        "Backup", 
        LegacyMessages.SourceBackupConnectedMessage2.class, 
        BackupConnectMessages.BackupClientV3ConnectMessage.class,
        BackupMessages.BackupClientV3StartedMessage.class, 
        BackupMessages.BackupClientV3StoppedMessage.class,
        TransportMessages.FileDataDelivery.class,
        LegacyMessages.SourceBackupConnectedMessage2.class);

    /**
     * Configuration properties related to MDE.
     */
    @PropertyContainer
    public static class Config {
        /**
        * Maximum number of messaging threads servicing backup messages.
        */
		@Property(name = "c42.messaging.mde.backup.threads.max", defaultValue = "20", requiresRestart = true)
		@PropertyDescription("The maximum number of messaging threads to use for processing backup messages")
		public static final IntProperty MSG_WORKER_BACKUP_THREADS_MAX = IntProperty.create();
    }
    
    private final String name;
    private final Set<Class<?>> protoMessageClassSet;
    
    /**
     * The builder is used raw, which the unchecked suppression covers. The resulting set is
     * immutable, so membership is fixed once the enum loads.
     */
    MessageGroupType(String name, Class<?> ...protoMessageClasses) {
        this.name = name;
        this.protoMessageClassSet = new ImmutableSet.Builder().add(protoMessageClasses).build();        
    }

    public String getName() {
        return this.name;
    }
 
    /**
     * Matching uses the exact runtime class, so subclasses of a listed class are not members. If
     * an annotation names a different group, a class in this list is excluded.
     */
    public boolean isMessageInGroup(MessageInfo messageInfo) {
        Class<?> actualMessageClass = messageInfo.getMessage().getActualMessageClass();

        // Preference is given to the @MessageGroup annotation first in case you've customized its type
        MessageGroup messageGroupAnnotation = actualMessageClass.getAnnotation(MessageGroup.class);
        if (messageGroupAnnotation != null) {
            return this.equals(messageGroupAnnotation.value());
        }
        
        // Otherwise check if the class appears directly in the static list
        return protoMessageClassSet.contains(actualMessageClass);
    }    
}
