/*
 * Checks WalmartSigner's two steps: building the header names and values to be signed, and signing
 * a string with an RSA private key.
 */
package cyralix.servo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalmartSignerTest {
    @Test
    public void signingPartsAreSortedByKey() {
        Map<String, String> headers = new HashMap<>();
        headers.put("b", " 2 ");
        headers.put("a", "1");
        // Keys are sorted and each followed by ";", values trimmed and each followed by a newline:
        // {b=" 2 ", a="1"} gives "a;b;" and "1\n2\n".
        assertArrayEquals(new String[] {"a;b;", "1\n2\n"}, WalmartSigner.toSigningParts(headers));
    }

    @Test
    public void signatureVerifiesWithThePublicKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // sign takes the private key as Base64 of its encoded form and returns a Base64
        // SHA256withRSA signature, which the matching public key verifies over the UTF-8 bytes.
        String key = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        String signature = new WalmartSigner().sign(key, "consumer\n123\n");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update("consumer\n123\n".getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
    }
}
