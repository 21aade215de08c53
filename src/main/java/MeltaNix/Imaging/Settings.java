package MeltaNix.Imaging;

public class Settings {
}
