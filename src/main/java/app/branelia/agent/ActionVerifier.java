package app.branelia.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Verifies the Ed25519 signature that BraneLia places on every action before the
 * plugin is allowed to act. A signature-verification failure is fail-closed: the
 * action is rejected and never executed.
 *
 * This class only proves the envelope came from BraneLia and has not been
 * tampered with — it grants no extra power.
 */
public final class ActionVerifier {

    /** X.509 SubjectPublicKeyInfo prefix for a raw 32-byte Ed25519 public key. */
    private static final byte[] SPKI_PREFIX = Base64.getDecoder()
            .decode("MCowBQYDK2VwAyEA");

    private final PublicKey publicKey;

    /** @param publicKeyB64 the 32-byte public key as base64 (no PEM headers). */
    public ActionVerifier(String publicKeyB64) throws Exception {
        // Bad base64 or a key of the wrong length makes this constructor throw, so no verifier is
        // created.
        byte[] raw = Base64.getDecoder().decode(publicKeyB64);
        // The DER key is the fixed prefix followed directly by the raw key bytes.
        byte[] der = new byte[SPKI_PREFIX.length + raw.length];
        System.arraycopy(SPKI_PREFIX, 0, der, 0, SPKI_PREFIX.length);
        System.arraycopy(raw, 0, der, SPKI_PREFIX.length, raw.length);
        this.publicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * The canonical bytes the backend signed: the envelope's deterministic
     * sorted-key JSON of { class, expires_at, id, payload, server_id }.
     */
    public static String canonical(JsonObject envelope) {
        // Only these five fields are signed; any other field on the envelope is not covered. A
        // missing field is stored as JSON null, so absent and explicit null sign the same bytes.
        JsonObject signed = new JsonObject();
        signed.add("class", envelope.get("class"));
        signed.add("expires_at", envelope.get("expires_at"));
        signed.add("id", envelope.get("id"));
        signed.add("payload", envelope.get("payload"));
        signed.add("server_id", envelope.get("server_id"));
        return canonicalJson(signed);
    }

    private static String canonicalJson(JsonElement el) {
        if (el == null || el.isJsonNull()) return "null";
        if (el.isJsonObject()) {
            // TreeMap orders keys by Java String order; the signer must sort keys the same way or
            // the bytes differ.
            TreeMap<String, JsonElement> sorted = new TreeMap<>();
            el.getAsJsonObject().entrySet().forEach(e -> sorted.put(e.getKey(), e.getValue()));
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String, JsonElement> e : sorted.entrySet()) {
                if (!first) sb.append(",");
                first = false;
                // Keys use Gson's string escaping, and the output has no whitespace; the signer
                // must emit exactly the same text.
                sb.append(gsonString(e.getKey())).append(":").append(canonicalJson(e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (el.isJsonArray()) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (JsonElement e : el.getAsJsonArray()) {
                if (!first) sb.append(",");
                first = false;
                sb.append(canonicalJson(e));
            }
            return sb.append("]").toString();
        }
        // Numbers, strings and booleans are written as Gson renders them, so number formatting
        // must match the signer byte for byte.
        return el.toString(); // primitives
    }

    private static String gsonString(String s) {
        return new JsonPrimitive(s).toString();
    }

    /** Verify {@code signatureB64} over the canonical envelope payload. */
    public boolean verify(JsonObject envelope, String signatureB64) {
        try {
            // A new Signature per call, because a Signature instance holds state and cannot be
            // shared between concurrent calls.
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(publicKey);
            sig.update(canonical(envelope).getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signatureB64));
        } catch (Exception e) {
            // A malformed base64 signature also lands here.
            return false; // fail-closed: any error rejects the action
        }
    }
}
