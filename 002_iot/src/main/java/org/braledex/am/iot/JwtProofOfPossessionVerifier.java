/*
 * Checks a proof-of-possession JWT sent back in answer to an issued challenge. The constructor
 * parses the response once; if parsing fails, the token stays null and every later check rejects
 * it. Both verify methods first run validateClaims, which requires the realm path as audience, the
 * challenge as nonce, a subject, a cnf claim and a 30-second clock skew. They then check the
 * signature in one of two ways: with a key found by the cnf key ID in a supplied JWK set, or with
 * the public key of a certificate chain carried in the cnf JWK and validated against the realm's
 * trust anchors.
 */
package org.braledex.am.iot;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;
import com.iplanet.security.x509.CertUtils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.security.auth.x500.X500Principal;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwk.EcJWK;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwk.OkpJWK;
import org.braledex.json.jose.jwk.RsaJWK;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.jwt.JwtClaimsValidationHandler;
import org.braledex.openam.jwt.JwtClaimsValidationOptions;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.Strings;
import org.braledex.util.encode.Base64;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies JWT proof of possession.
 */
class JwtProofOfPossessionVerifier {

    /**
     * The shared state key for the verified claim set.
     */
    static final String JWT_VERIFIED_CLAIMS_KEY = "org.braledex.am.iot.jwt.pop.verified_claims";

    private static final Logger logger = LoggerFactory.getLogger(JwtProofOfPossessionVerifier.class);

    /**
     * Realm secrets under this purpose supply the certificates that getTrustAnchors turns into
     * PKIX trust anchors.
     */
    private static final Purpose<VerificationKey> CERT_VERIFIER = Purpose.purpose("am.services.iot.cert.verification",
            VerificationKey.class);

    /**
     * One shared manager builds the verification handlers for both the key-ID path and the
     * certificate path.
     */
    private static final SigningManager SIGNING_MANAGER = new SigningManager();
    /**
     * Time-based claims may be off by up to 30 seconds in either direction and still pass.
     */
    private static final Duration SKEW_ALLOWANCE = Duration.duration(30L, TimeUnit.SECONDS);

    /**
     * Most rejections use this one message, so the real cause shows only in the debug log.
     */
    private static final String INVALID_POP_JWT = "invalid proof of possession JWT";
    private static final String CNF_KEY = "cnf";
    private static final String KID_KEY = "kid";
    private static final String NONCE_KEY = "nonce";
    private static final String JWK_KEY = "jwk";

    private final Realm realm;
    /**
     * Null when the response could not be parsed; validateClaims and verifySignature then throw
     * before touching it.
     */
    private final SignedJwt signedJwt;
    private final String challenge;
    private final Secrets secrets;
    private final CertificateFactory certificateFactory;
    private final CertPathValidator certPathValidator;

    @Inject
    JwtProofOfPossessionVerifier(
            @Assisted("challenge") String challenge,
            @Assisted("response") String response,
            @Assisted Realm realm,
            @Named("X.509") CertificateFactory certificateFactory,
            @Named("PKIX") CertPathValidator certPathValidator,
            JwtBuilderFactory jwtBuilderFactory,
            Secrets secrets) {

        SignedJwt signedJwt = null;
        // A parse error is only logged here, so the verifier is still built and the first verify
        // call fails instead.
        try {
            signedJwt = jwtBuilderFactory.reconstruct(response, SignedJwt.class);
        } catch (Exception e) {
            logger.debug("failed to reconstruct the pop jwt", e);
        }

        this.signedJwt = signedJwt;
        this.realm = realm;
        this.challenge = challenge;
        this.secrets = secrets;
        this.certificateFactory = certificateFactory;
        this.certPathValidator = certPathValidator;
    }

    /**
     * Validates claims and verifies the included proof of possession JWT with a known key ID.
     *
     * @param keys the known key ID confirmation keys
     * @return the verified claim set
     * @throws NodeProcessException if fails the signature cannot be verified
     * @throws NoSuchSecretException if the confirmation key is unknown
     */
    VerifiedClaimSet verifyWithKeyId(JWKSet keys) throws NodeProcessException, NoSuchSecretException {
        // Passing true marks an authentication check, which skips the requirement that thingType
        // name a known type.
        VerifiedClaimSet claims = new VerifiedClaimSet(validateClaims(true));

        // The claim validators guarantee that cnf is non-null; a null kid inside it is treated as
        // a malformed token.
        String kid = claims.get(CNF_KEY).get(KID_KEY).asString();
        if (kid == null) {
            logger.debug("missing confirmation key ID");
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        // An unknown kid raises NoSuchSecretException rather than NodeProcessException, so callers
        // can tell an unregistered key from a bad token.
        JWK confirmationKey = keys.findJwk(kid);
        if (confirmationKey == null) {
            logger.debug("no key for ID '{}'", kid);
            throw new NoSuchSecretException("missing confirmation key");
        }

        // The signature is checked only after the claims pass, and the claims object returned is
        // the one validated above.
        if (!signedJwt.verify(SIGNING_MANAGER.newVerificationHandler(confirmationKey))) {
            logger.debug("invalid JWT signature");
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        return claims;
    }

    /**
     * Validates claims and verifies the included proof of possession JWT with a JWK specific chain.
     *
     * @param verifySubject whether to verify the token subject with the cert chain or not
     * @return the verified claim set
     * @throws NodeProcessException if fails the signature cannot be verified
     */
    VerifiedClaimSet verifyWithX509Chain(boolean verifySubject) throws NodeProcessException {
        // Passing false also requires thingType to match a ThingType ignoring case, so "gateway"
        // passes and "toaster" fails.
        VerifiedClaimSet claims = new VerifiedClaimSet(validateClaims(false));

        JWK confirmationJwk;
        try {
            // An absent or malformed cnf.jwk, or any error while parsing it, is reported as an
            // invalid token.
            confirmationJwk = claims.getConfirmationJwk();
        } catch (Exception e) {
            logger.debug("failed to parse confirmation JWK", e);
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        // The key ID is required because verifySignature uses it as the stable ID of the
        // verification key it builds.
        if (Strings.isNullOrEmpty(confirmationJwk.getKeyId())) {
            logger.debug("missing confirmation JWK key ID");
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        // Certificates that fail to decode are dropped, and the rest keep their x5c order, so
        // index 0 is treated as the leaf.
        List<X509Certificate> certChain = certificateJwkToList(confirmationJwk);
        if (certChain.isEmpty()) {
            logger.debug("confirmation JWK does not contain any valid certificates");
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        // verifyCertificateChain throws on any failure, so result is non-null here; its public key
        // is the subject key of the chain's target certificate.
        PKIXCertPathValidatorResult result = verifyCertificateChain(certChain);
        logger.debug("certificate path validation result: {}", result);

        // When enabled, the JWT subject must match the leaf certificate's CN or uid.
        if (verifySubject) {
            X509Certificate leaf = certChain.get(0);
            verifySubject(leaf, claims);
        }

        // The token is verified with the certificate's key, and that key must also equal the JWK's
        // own key, which binds the JWK to the validated certificate.
        verifySignature(confirmationJwk, result.getPublicKey());

        return claims;
    }

    JwtClaimsSet validateClaims(boolean authentication) throws NodeProcessException {
        if (signedJwt == null) {
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        JwtClaimsSet claims = signedJwt.getClaimsSet();

        // Issuer is optional and there is no lifetime cap. The nonce must be a string equal to the
        // challenge. thingType is checked only when authentication is false.
        final JwtClaimsValidationOptions<NodeProcessException> validationOptions =
                new JwtClaimsValidationOptions<>(NodeProcessException::new)
                        .setIssuerRequired(false)
                        .setAcceptedAudiences(Collections.singletonList(realm.asPath()))
                        .setSkewAllowance(SKEW_ALLOWANCE)
                        .setUnreasonableLifetimeLimit(Duration.UNLIMITED)
                        .addClaimValidator(JwtClaimsSetKey.SUB.value(), JsonValue::isNotNull)
                        .addClaimValidator(CNF_KEY, JsonValue::isNotNull)
                        .addClaimValidator(NONCE_KEY, v -> v.isString() && challenge.equals(v.asString()))
                        .addClaimValidator(Thing.THING_TYPE, v -> authentication
                                || (v.isString() && Thing.ThingType.get(v.asString()).isPresent()));

        final JwtClaimsValidationHandler<NodeProcessException> claimsValidator =
                new JwtClaimsValidationHandler<>(validationOptions, claims);

        // NodeProcessException raised by the validators passes through unchanged; any other
        // exception is wrapped under the generic message.
        try {
            claimsValidator.validateClaims();
        } catch (NodeProcessException e) {
            throw e;
        } catch (Exception e) {
            throw new NodeProcessException(INVALID_POP_JWT, e);
        }

        return claims;
    }

    private void verifySignature(JWK confirmationKey, PublicKey verificationKey) throws NodeProcessException {
        if (signedJwt == null) {
            throw new NodeProcessException(INVALID_POP_JWT);
        }

        VerificationKey verifier;
        try {
            // The verification key is built on the fly for this one check; an Instant.MAX expiry
            // keeps it from counting as expired.
            verifier = new VerificationKey(new SecretBuilder()
                    .stableId(confirmationKey.getKeyId())
                    .expiresAt(Instant.MAX)
                    .publicKey(verificationKey));
        } catch (Exception e) {
            logger.debug("verification key construction failed");
            throw new NodeProcessException(INVALID_POP_JWT, e);
        }

        if (!signedJwt.verify(SIGNING_MANAGER.newVerificationHandler(verifier))) {
            logger.debug("verification with public key failed");
            throw new NodeProcessException(INVALID_POP_JWT);
        }
        // The key comparison is done per JWK type; any other JWK type leaves validPublicKey false
        // and is rejected.
        boolean validPublicKey = false;
        if (confirmationKey instanceof RsaJWK) {
            validPublicKey = ((RsaJWK) confirmationKey).toRSAPublicKey().equals(verificationKey);
        } else if (confirmationKey instanceof EcJWK) {
            validPublicKey = ((EcJWK) confirmationKey).toPublicKey().equals(verificationKey);
        } else if (confirmationKey instanceof OkpJWK) {
            validPublicKey = ((OkpJWK) confirmationKey).toPublicKey().equals(verificationKey);
        } else {
            logger.debug("confirmation key is of an unknown type: {}", confirmationKey.toString());
        }

        if (!validPublicKey) {
            logger.debug("certificate key and confirmation key are not the same key");
            throw new NodeProcessException(INVALID_POP_JWT);
        }
    }

    private PKIXCertPathValidatorResult verifyCertificateChain(List<X509Certificate> certChain)
            throws NodeProcessException {
        try {
            // The empty-anchors NodeProcessException thrown inside this try is caught below and
            // rethrown wrapped as the cause of a new one.
            CertPath certPath = certificateFactory.generateCertPath(certChain);
            Set<TrustAnchor> trustAnchors = getTrustAnchors();
            if (trustAnchors.isEmpty()) {
                logger.debug("no certificate trust anchors configured");
                throw new NodeProcessException(INVALID_POP_JWT);
            }
            PKIXParameters parameters = new PKIXParameters(trustAnchors);
            // With revocation checking off, validation covers only chain signatures, validity
            // dates and the trust anchors.
            parameters.setRevocationEnabled(false);

            // Certificate validity dates are checked against Time.newDate() rather than being left
            // unset.
            parameters.setDate(Time.newDate());

            return (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, parameters);
        } catch (Exception e) {
            logger.debug("failure during certificate validation", e);
            throw new NodeProcessException(INVALID_POP_JWT, e);
        }
    }

    private Optional<X509Certificate> decodeCert(String encodedCert) {
        try {
            byte[] decodedCert = Base64.decode(encodedCert);
            // Only CertificateException becomes an empty result; the caller filters these out.
            return Optional.of((X509Certificate) certificateFactory.generateCertificate(
                    new ByteArrayInputStream(decodedCert)));
        } catch (CertificateException e) {
            logger.debug("failed to parse certificate", e);
            return Optional.empty();
        }
    }

    private List<X509Certificate> certificateJwkToList(JWK certJwk) {
        // Keeps x5c order, which verifyWithX509Chain relies on to treat the first certificate as
        // the leaf.
        return certJwk.getX509Chain()
                .stream()
                .map(this::decodeCert)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private Set<TrustAnchor> getTrustAnchors() {
         SecretsProvider provider = secrets.getRealmSecrets(realm);
         // getOrThrowIfInterrupted blocks until the realm's secrets load. Secrets without an X.509
         // certificate are skipped, and each anchor is created without name constraints.
         return provider.getValidSecrets(CERT_VERIFIER)
                 .getOrThrowIfInterrupted()
                 .map(trustedKey -> trustedKey.getCertificate(X509Certificate.class))
                 .filter(Optional::isPresent)
                 .map(cert -> new TrustAnchor(cert.get(), null))
                 .collect(Collectors.toSet());
    }

    private void verifySubject(X509Certificate cert, VerifiedClaimSet claims) throws NodeProcessException {
        X500Principal principal = cert.getSubjectX500Principal();

        final String subject = claims.getSubject();
        final String commonName = CertUtils.getAttributeValue(principal, "CN");
        final String uid = CertUtils.getAttributeValue(principal, "uid");

        // Matching ignores case and succeeds against either attribute; for example, sub "Sensor-1"
        // passes with CN "sensor-1" even if uid differs.
        if (!StringUtils.compareCaseInsensitiveString(subject, commonName)
                && !StringUtils.compareCaseInsensitiveString(subject, uid)) {
            logger.debug("JWT subject({}) does not match certificate subject CN({}) or UID({})", subject, commonName,
                    uid);
            throw new NodeProcessException(INVALID_POP_JWT);
        }
    }

    static class VerifiedClaimSet extends JwtClaimsSet {

        VerifiedClaimSet(JwtClaimsSet claimsSet) {
            // Copies the claims through their JSON form, adding the confirmation and thing-type
            // accessors below.
            this(claimsSet.toJsonValue());
        }

        VerifiedClaimSet(JsonValue jsonValue) {
            super(jsonValue.asMap());
        }

        JWK getConfirmationJwk() {
            return JWK.parse(get(CNF_KEY).get(JWK_KEY));
        }

        String getConfirmationKeyID() {
            JsonValue cnfKey = get(CNF_KEY);
            // A cnf kid takes priority over the kid of an embedded cnf jwk; null is returned when
            // neither is present.
            if (cnfKey.isDefined(KID_KEY)) {
                return cnfKey.get(KID_KEY).asString();
            }
            if (cnfKey.isDefined(JWK_KEY)) {
                return getConfirmationJwk().getKeyId();
            }
            return null;
        }

        /**
         * Gets the thing's type from the given client claims.
         *
         * @return the thing type
         */
        Thing.ThingType getThingType() {
            // Optional.get throws unless thingType names a known type, which validateClaims(false)
            // enforces but the authentication path does not.
            return Thing.ThingType.get(get(Thing.THING_TYPE).asString()).get();
        }
    }

    /**
     * Factory for constructing new verifier objects.
     */
    interface Factory {

        /**
         * Creates a new verifier object.
         *
         * @param challenge the issued PoP challenge
         * @param response the PoP JWT response
         * @param realm the request realm
         * @return the verifier instance
         */
        JwtProofOfPossessionVerifier create(
                @Assisted("challenge") String challenge,
                @Assisted("response") String response,
                Realm realm);
    }
}
