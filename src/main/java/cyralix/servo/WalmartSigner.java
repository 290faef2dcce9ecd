/*
 * Signs text with RSA over SHA-256 using a Base64-encoded PKCS#8 private key and returns the
 * signature in Base64. toSigningParts prepares input from a map as two strings: the key names and
 * the trimmed values, both in sorted key order.
 */
package cyralix.servo;

import android.util.Log;

import java.io.ObjectStreamException;
import java.security.KeyRep;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Base64;

public class WalmartSigner {

  /**
   * For PRIVATE types, KeyRep.readResolve builds a PrivateKey from the encoded bytes; the override
   * makes it callable from sign.
   */
  class RsaPrivateKeyRep extends KeyRep {
    public RsaPrivateKeyRep(Type type, String algorithm,
                            String format, byte[] encoded) {
      super(type, algorithm, format, encoded);
    }
    @Override
    protected Object readResolve() throws ObjectStreamException {
      return super.readResolve();
    }
  }

  public static String[] toSigningParts(Map<String, String> hashMap) {
    StringBuffer headerBuffer = new StringBuffer();
    StringBuffer bodyBuffer = new StringBuffer();

    // For example, {b: " 2 ", a: "1"} gives "a;b;" and "1\n2\n". A null value throws
    // NullPointerException.
    Set<String> sortedKeys = new TreeSet<String>(hashMap.keySet());
    Iterator<String> iterator = sortedKeys.iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      Object value = hashMap.get(key);
      headerBuffer.append(key.trim()).append(";");
      bodyBuffer.append(value.toString().trim()).append("\n");
    }
    return new String[] {headerBuffer.toString(), bodyBuffer.toString()};
  }

  public String sign(String privateKeyInBase64, String stringToSign) {
    try {
      Signature signer = Signature.getInstance("SHA256WithRSA");
      RsaPrivateKeyRep serializableKeyRep = new RsaPrivateKeyRep(KeyRep.Type.PRIVATE,
          "RSA", "PKCS#8", Base64.decodeBase64(privateKeyInBase64.getBytes()));
      signer.initSign((PrivateKey) serializableKeyRep.readResolve());
      signer.update(stringToSign.getBytes("UTF-8"));
      byte[] signatureBytes = signer.sign();
      Log.i("Rou", "signatureBytes " + signatureBytes.length);
      return com.google.api.client.util.Base64.encodeBase64String(signatureBytes);
    } catch (Throwable cause) {
      // Checked exceptions, such as an invalid key, are rethrown unchanged, with no wrapping and
      // no throws clause.
      throw sneakyThrow(cause);
    }
  }

  /**
   * The cast to T is unchecked and erased, so t is thrown as is; at the call site T is inferred as
   * RuntimeException.
   */
  private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
