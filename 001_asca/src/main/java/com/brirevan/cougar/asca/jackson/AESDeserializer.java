/*
 * Jackson deserializer for string fields stored encrypted: it reads the JSON value as
 * Base64-decoded binary, decrypts those bytes with the shared AESUtils instance and decodes the
 * result as UTF-8 text.
 */
package com.brirevan.cougar.asca.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.brirevan.cougar.asca.utils.AESUtils;

import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public class AESDeserializer extends JsonDeserializer<String> {
    
    @Override
    public String deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        final byte[] bytes = p.getBinaryValue();
        if (bytes != null) {
            try {
                return StringUtils.newStringUtf8(AESUtils.getInstance().decrypt(bytes));
            } catch (DataLengthException | InvalidCipherTextException e) {
                // The qualified name selects the application's RuntimeException; the simple name
                // would resolve to java.lang.RuntimeException.
                throw new com.brirevan.cougar.asca.exception.RuntimeException(e);
            }
        }
        
        return null;
    }
}
