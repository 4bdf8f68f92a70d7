/*
 * Tests two agent helpers on their own. The output of AgentUtils.deflate must be URL-safe Base64
 * of a raw DEFLATE stream that inflates back to the input, and HMAC.generate must give null for an
 * algorithm name it does not know.
 */
package com.calsalor.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsalor.sso.util.AgentUtils;
import com.calsalor.sso.util.HMAC;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class SamlMessageTest {

    @Test
    void deflateKeepsAShortMessageWhole() throws Exception {
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getUrlDecoder().decode(AgentUtils.deflate("a")));
        byte[] inflated = new byte[8];
        assertEquals("a", new String(inflated, 0, inflater.inflate(inflated), StandardCharsets.UTF_8));
        assertTrue(inflater.finished());
    }

    @Test
    void hmacGivesNoSignatureForAnUnknownAlgorithm() {
        assertNull(HMAC.generate("data", "hmacsha0", "00ff"));
    }
}
