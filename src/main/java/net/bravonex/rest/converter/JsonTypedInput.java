/*
 * A Retrofit body that serves a fixed byte array as UTF-8 JSON.
 */
package net.bravonex.rest.converter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import retrofit.mime.TypedInput;

/**
 * A JSON body held in memory, as CleanGsonConverter rebuilds it.
 */
public class JsonTypedInput implements TypedInput {
    private final byte[] bytes;

    public JsonTypedInput(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public InputStream in() {
        // A fresh stream is returned on each call, so the body can be read more than once.
        return new ByteArrayInputStream(bytes);
    }
}
