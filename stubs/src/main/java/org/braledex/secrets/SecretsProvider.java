// Stand-in for the secrets library's provider of a realm's secrets, mapped in the stand-in settings.
package org.braledex.secrets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.braledex.json.JsonValue;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promise;

import stubs.Settings;

/**
 * The secrets mapped to each label: {@code {"hmac": "<base64 key>"}} gives a {@link SigningKey} of {@link
 * KeyType#SECRET}; {@code {"certificates": ["<pem file>", ...]}} gives a {@link VerificationKey} per certificate.
 */
public final class SecretsProvider {

    private final Settings settings;
    private final JsonValue mappings;

    /** Creates the provider. */
    public SecretsProvider(Settings settings, JsonValue mappings) {
        this.settings = settings;
        this.mappings = mappings;
    }

    /** @return the purpose's active secret, or {@link NoSuchSecretException} if none is mapped. */
    public <T> Promise<T, NoSuchSecretException> getActiveSecret(Purpose<T> purpose) {
        List<T> secrets = secrets(purpose);
        return secrets.isEmpty()
                ? Promise.newExceptionPromise(new NoSuchSecretException("no secret mapped for " + purpose.getLabel()))
                : Promise.newResultPromise(secrets.get(0));
    }

    /** @return the purpose's secrets, none if none is mapped. */
    public <T> Promise<Stream<T>, RuntimeException> getValidSecrets(Purpose<T> purpose) {
        return Promise.newResultPromise(secrets(purpose).stream());
    }

    private <T> List<T> secrets(Purpose<T> purpose) {
        JsonValue mapping = mappings.get(purpose.getLabel());
        List<Object> secrets = new ArrayList<>();
        if (mapping.isDefined("hmac")) {
            secrets.add(new SigningKey(KeyType.SECRET, Base64.decode(mapping.get("hmac").asString())));
        }
        if (mapping.isDefined("certificates")) {
            for (String file : mapping.get("certificates").asList(String.class)) {
                try (InputStream in = Files.newInputStream(settings.resolve(file))) {
                    for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        secrets.add(new VerificationKey(new SecretBuilder().certificate(certificate)));
                    }
                } catch (IOException | GeneralSecurityException e) {
                    throw new IllegalStateException("cannot read certificates " + file, e);
                }
            }
        }
        return secrets.stream().filter(purpose.getSecretType()::isInstance).map(purpose.getSecretType()::cast).toList();
    }
}
