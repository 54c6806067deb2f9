/*
 * Declares how a resource is opened as a stream by key, with an optional MIME type, encoding and
 * source stream, plus calls to release it and to hand it detail and resource objects. The nested
 * interfaces build on one indexed name/value table.
 */
package com.efs.sdk.net.resource;

import java.io.IOException;
import java.io.InputStream;

import androidx.annotation.Nullable;

public interface ResourceLoader {
    /**
     * The result may be null, so callers must handle a missing stream.
     */
    @Nullable InputStream open(String key, @Nullable String mimeType, @Nullable String encoding, @Nullable InputStream inputStream);

    void release();

    void setDetails(Detailed detailed);

    void setResource(Resource resource);

    public interface Detailed extends Info {
    }

    public interface Info extends Table {
        int getLength();

        String getPath();
    }

    public interface Named extends Table {
        String getType();
    }

    public interface Table {
        String getName(int i);

        String getValue(int i);

        int size();
    }

    public interface Resource extends Named {
        /**
         * May return null, and reading can fail with an IOException.
         */
        @Nullable byte[] readBytes() throws IOException;

        String getMimeType();

        String getUrl();
    }
}
