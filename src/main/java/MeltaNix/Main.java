package MeltaNix;

import ATADevices.AHCIController;
import ATADevices.ATADisk;
import Communication.Tcp.TcpPacketManager;

import java.util.ArrayList;

/**
 * Starts the unit: Main <port> <image>... serves the PC on the port, with one disk an image.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // Exits with status 2 when even the port is missing.
        if (args.length < 1) {
            System.err.println("Usage: MeltaNix.Main <port> <image>...");
            System.exit(2);
        }
        TcpPacketManager.SetPort(Integer.parseInt(args[0]));
        ArrayList<ATADisk> disks = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // Every argument after the port is one disk image, added as a disk in order.
            disks.add(new ATADisk(args[i]));
        }
        UnitCore.Instance().Initialize(new DrivesMediator(new AHCIController(disks)), null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> UnitCore.Instance().Stop()));
        // Joining its own thread never returns, so the unit runs until the shutdown hook stops it.
        Thread.currentThread().join();
    }
}
