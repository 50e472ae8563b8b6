package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Google Play's APK expansion zip library (no registry serves it): reads the
 * expansion zip for real, through Apache Commons Compress.
 */
public class ZipResourceFile
{
    private final File mFile;
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException
    {
        mFile = new File(zipFileName);
        mZip = ZipFile.builder().setFile(mFile).get();
    }

    /**
     * Null when the entry is missing.
     */
    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipArchiveEntry entry = mZip.getEntry(assetPath);
        return entry == null ? null : mZip.getInputStream(entry);
    }

    /**
     * A descriptor on the zip file itself at the entry's data, so only an entry stored
     * uncompressed has one; null otherwise or when the entry is missing.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException
    {
        ZipArchiveEntry entry = mZip.getEntry(assetPath);
        if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED)
        {
            return null;
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize());
    }
}
