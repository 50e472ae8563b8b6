package com.pelvotia.gamelib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloader service for the expansion files. The key is read from GameActivity when this class is
 * first loaded, so a GameActivity instance must exist by then.
 */
public class GoogleDownloaderService extends DownloaderService {

	// these are the main/patch public keys you wish to validate your expansion files against
    private static final String mBase64PublicKey = GameActivity.getInstance().getBase64PublicKey();

    // used by the preference obfuscater
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5,
            6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

    public String getPublicKey() {
        return mBase64PublicKey;
    }

    public byte[] getSALT() {
        return SALT;
    }

    public String getAlarmReceiverClassName() {
        return GoogleAlarmReceiver.class.getName();
    }
}
