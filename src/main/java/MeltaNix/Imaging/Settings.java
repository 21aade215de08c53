package MeltaNix.Imaging;

import Common.HelperCharset;
import Hashing.HashType;

import java.util.ArrayList;

/**
 * What the PC asks an imaging to do; Gson fills it from the PC's JSON object.
 */
public class Settings {
    /**
     * Device indexes, counted over all controllers.
     */
    public int SourceIndex;
    public int[] TargetIndexes;
    public long FirstLBA;
    public long LastLBA;
    /**
     * No initializer, so this stays null when the PC's JSON has no Passes.
     */
    public Pass[] Passes;
    /**
     * Null when no action is asked for.
     */
    public ConsecutiveErrorAction ConsecutiveErrorAction;
    /**
     * The finished image is hashed with these, as a whole and in segments of SegmentSize sectors
     * (0: one segment).
     */
    public HashType[] HashTypes = {};
    public long SegmentSize;
    /**
     * Gson keeps what the constructor set, so a list the PC leaves out is empty, not null.
     */
    public ArrayList<String> Regexes = new ArrayList<>();
    public ArrayList<String> SOMRegexes = new ArrayList<>();
    public ArrayList<String> Keywords = new ArrayList<>();
    /**
     * ASCII unless the PC names another charset.
     */
    public HelperCharset KeywordsCharset = HelperCharset.ASCII;
    public boolean Exif;
    /**
     * Hex bytes that a sector starts with, such as "FF D8 FF".
     */
    public String[] Signatures = {};
}
