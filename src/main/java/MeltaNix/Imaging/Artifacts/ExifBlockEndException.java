package MeltaNix.Imaging.Artifacts;

/**
 * The EXIF data runs past the end of the block.
 */
class ExifBlockEndException extends Exception {
}
