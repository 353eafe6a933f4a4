package com.brirevan.cougar.asca.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.brirevan.cougar.asca.utils.AESUtils;

import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Encrypts the UTF-8 bytes of a string with AES and writes them as a Base64 JSON string; the
 * twin of AESDeserializer.
 */
public class AESSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(final String value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
        try {
            gen.writeBinary(AESUtils.getInstance().encrypt(StringUtils.getBytesUtf8(value)));
        } catch (DataLengthException | InvalidCipherTextException e) {
            throw new com.brirevan.cougar.asca.exception.RuntimeException(e);
        }
    }
}
