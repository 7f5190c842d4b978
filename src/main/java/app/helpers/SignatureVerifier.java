/*
 * Parses a Base64 X.509 RSA public key and checks Base64 SHA1withRSA signatures over a string
 * against it.
 */
package app.helpers;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier {
    /**
     * A key that does not parse as X.509 RSA raises a RuntimeException that wraps the cause.
     */
    public static PublicKey parsePublicKey(String key) {
        try {
            byte[] data = Base64.decode(key, 0);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            return fact.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String data, String signature) {
        byte[] bytes;
        try {
            // A malformed Base64 signature is reported as not verified rather than thrown.
            bytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e1) {
            return false;
        }

        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so signer and verifier must encode the
            // text the same way.
            sig.update(data.getBytes());
            return sig.verify(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }
}
