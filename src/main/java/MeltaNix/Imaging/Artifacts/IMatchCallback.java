/*
 * Callback that receives a matched Artifact and returns a boolean.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Artifact;

interface IMatchCallback {

    boolean matched(Artifact artifact);
}
