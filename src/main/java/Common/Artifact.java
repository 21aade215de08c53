package Common;

/**
 * An artifact found in disk data, as handed to a match callback.
 */
public interface Artifact {
}
