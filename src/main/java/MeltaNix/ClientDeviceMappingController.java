package MeltaNix;

import MeltaNix.Communication.CommandPacketRouter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The client devices (drives of the PC) that the PC has mapped, by the PC's device id.
 */
public class ClientDeviceMappingController {
    private final CommandPacketRouter __Router;
    /**
     * Keyed by the PC's device id; GetDevice answers null for an id not mapped.
     */
    private final ConcurrentHashMap<Byte, ClientDeviceReader> __Devices = new ConcurrentHashMap<>();

    public ClientDeviceMappingController(CommandPacketRouter router) {
        __Router = router;
    }

    public void Map(byte deviceId) {
        // Making the reader asks the PC for the size; if that fails it throws and the map is left
        // unchanged. A mapped id is replaced.
        __Devices.put(deviceId, new ClientDeviceReader(__Router, deviceId));
    }

    public void Unmap(byte deviceId) {
        __Devices.remove(deviceId);
    }

    public ClientDeviceReader GetDevice(byte deviceId) {
        return __Devices.get(deviceId);
    }
}
