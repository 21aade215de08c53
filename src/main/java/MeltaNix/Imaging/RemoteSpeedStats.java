package MeltaNix.Imaging;

public class RemoteSpeedStats {
}
