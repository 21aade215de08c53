package Common;

/**
 * Kind of a serialized artifact record, written as the first byte of its header.
 */
public enum ArtifactType {
    Regex, Keyword, SOMRegex, Exif
}
