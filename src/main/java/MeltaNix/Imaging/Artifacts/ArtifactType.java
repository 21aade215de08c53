/*
 * Names the four kinds of artifact search, visible only inside this package.
 */
package MeltaNix.Imaging.Artifacts;

enum ArtifactType {
    Regex, Keyword, SOMRegex, Exif
}
