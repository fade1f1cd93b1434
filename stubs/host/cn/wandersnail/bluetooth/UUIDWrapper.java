/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): the service UUID of a link.
 */
package cn.wandersnail.bluetooth;

import java.util.UUID;

public class UUIDWrapper {
    /** Serial Port Profile */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final UUID uuid;

    private UUIDWrapper(UUID uuid) {
        this.uuid = uuid;
    }

    public static UUIDWrapper useDefault() {
        return new UUIDWrapper(SPP_UUID);
    }

    public static UUIDWrapper useCustom(UUID uuid) {
        return new UUIDWrapper(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }
}
