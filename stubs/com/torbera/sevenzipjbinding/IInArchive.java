package com.torbera.sevenzipjbinding;

/**
 * Stand-in for the maker's 7-Zip binding (the public 7-Zip-JBinding has no Arm native library).
 * Only the member the app calls; iso.IsoArchive.getArchive() implements it over the app's own
 * ISO 9660 reader.
 */
public interface IInArchive {
    /** "ISO", or "UDF" when the image also holds a UDF file system. */
    String getArchiveFormat();
}
