package com.zenlalin.xeoma;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the OEM resource data that the app package carries as the asset named
 * CommonConstants.SERIALIZED_DATA_KEY.
 */
class OEMResourcesReader {

    private final Context context;

    OEMResourcesReader(Context context) {
        this.context = context;
    }

    /**
     * Returns the asset's bytes as they are, or null when the package carries no such asset.
     */
    byte[] getSerializedOEMResources() {
        try (InputStream input = context.getAssets().open(CommonConstants.SERIALIZED_DATA_KEY)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
