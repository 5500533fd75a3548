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

  @Test
  void theSignatureCoversThePayloadButNotAnExtraField() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    byte[] encoded = keys.getPublic().getEncoded();
    ActionVerifier verifier = new ActionVerifier(Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, 12, 44)));
    JsonObject envelope = JsonParser.parseString("{\"server_id\":\"s\",\"id\":7,\"class\":\"command_run\","
        + "\"expires_at\":99,\"payload\":{\"command\":\"say hi\",\"at\":1.50}}").getAsJsonObject();
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(keys.getPrivate());
    signer.update(ActionVerifier.canonical(envelope).getBytes(StandardCharsets.UTF_8));
    String signature = Base64.getEncoder().encodeToString(signer.sign());

    envelope.addProperty("note", "not signed");
    assertTrue(verifier.verify(envelope, signature));
    envelope.getAsJsonObject("payload").addProperty("command", "op Steve");
    assertFalse(verifier.verify(envelope, signature));
  }
}
