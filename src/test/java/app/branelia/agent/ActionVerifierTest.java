/*
 * Signs envelopes with an Ed25519 key pair generated once per JVM and checks what the signature
 * over ActionVerifier.canonical covers. KEYS, verifier() and sign() are shared with ActionTest,
 * which uses them to sign envelopes for an executor it builds itself, so a signature made here
 * verifies only against verifier() within the same run.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ActionVerifierTest {

  static final KeyPair KEYS;
  static {
    try {
      KEYS = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    } catch (Exception e) {
      // A static initialiser cannot throw a checked exception, so a failure to create the key pair
      // is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  /** A verifier for KEYS: the raw 32-byte key after the 12-byte X.509 header. */
  static ActionVerifier verifier() throws Exception {
    byte[] encoded = KEYS.getPublic().getEncoded();
    return new ActionVerifier(Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, 12, 44)));
  }

  static String sign(JsonObject envelope) throws Exception {
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(KEYS.getPrivate());
    // The signature is taken over the UTF-8 bytes of the canonical string.
    signer.update(ActionVerifier.canonical(envelope).getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  @Test
  void theSignatureCoversThePayloadButNotAnExtraField() throws Exception {
    ActionVerifier verifier = verifier();
    JsonObject envelope = JsonParser.parseString("{\"server_id\":\"s\",\"id\":7,\"class\":\"command_run\","
        + "\"expires_at\":99,\"payload\":{\"command\":\"say hi\",\"at\":1.50}}").getAsJsonObject();
    String signature = sign(envelope);

    // Added after signing; verification still passing shows a top-level "note" is not part of what
    // is signed.
    envelope.addProperty("note", "not signed");
    assertTrue(verifier.verify(envelope, signature));
    // Changing a payload field after signing must make verification fail.
    envelope.getAsJsonObject("payload").addProperty("command", "op Steve");
    assertFalse(verifier.verify(envelope, signature));
  }
}
