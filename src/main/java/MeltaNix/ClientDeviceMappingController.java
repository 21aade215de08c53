package MeltaNix;

import MeltaNix.Communication.CommandPacketRouter;

public class ClientDeviceMappingController {
    public ClientDeviceMappingController(CommandPacketRouter router) {
    }

    public void Map(byte deviceId) {
    }

    public void Unmap(byte deviceId) {
    }

    public ClientDeviceReader GetDevice(byte deviceId) {
        return null;
    }
}
