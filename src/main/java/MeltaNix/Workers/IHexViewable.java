package MeltaNix.Workers;

import Common.BlockWithData;

/**
 * A worker whose last read sector the PC can show in its hex viewer.
 */
public interface IHexViewable {
    BlockWithData GetHexViewerSector();
}
