// Stand-in for the server's OAuth 2.0 device code store, in memory.
package org.braledex.openam.oauth2.token;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.oauth2.core.DeviceUserVerificationCodePair;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.Token;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.utils.Time;

import stubs.Sessions;

/** The device codes waiting for a person's decision, by device code. */
@Singleton
public class DeviceCodeStore {

    private static final String USER_CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
    private static final int USER_CODE_LENGTH = 8;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final OAuth2ProviderSettingsFactory settingsFactory;
    private final Map<String, DeviceCode> codes = new ConcurrentHashMap<>();

    @Inject
    DeviceCodeStore(OAuth2ProviderSettingsFactory settingsFactory) {
        this.settingsFactory = settingsFactory;
    }

    /**
     * Creates and saves a device code with its user code for the client; the other OpenID parameters are not kept
     * here.
     */
    public DeviceUserVerificationCodePair createAndSaveDeviceCode(Set<String> scope, String clientId, String nonce,
            String responseType, String state, String acrValues, String prompt, String uiLocales, String loginHint,
            Integer maxAge, String claims, OAuth2Request request, String codeChallenge, String codeChallengeMethod)
            throws ServerException, NotFoundException {
        StringBuilder userCode = new StringBuilder();
        for (int i = 0; i < USER_CODE_LENGTH; i++) {
            userCode.append(USER_CODE_LETTERS.charAt(RANDOM.nextInt(USER_CODE_LETTERS.length())));
        }
        long lifetime = settingsFactory.getRealmProviderSettings(request.getRealm()).getDeviceCodeLifetime();
        DeviceCode code = new DeviceCode(Sessions.randomId(), userCode.toString(), clientId, scope,
                request.getRealm(), Time.currentTimeMillis() + lifetime * 1000);
        codes.put(code.toString(), code);
        return new DeviceUserVerificationCodePair(code.toString(), code.userCode);
    }

    /** @return the device code, or null. */
    public DeviceCode read(String deviceCode) {
        return deviceCode == null ? null : codes.get(deviceCode);
    }

    /** Deletes a device code. */
    public void delete(DeviceCode code) {
        codes.remove(code.toString());
    }

    /** Records a person's decision on a live user code of the realm. */
    public boolean decide(Realm realm, String userCode, String user, boolean allow) {
        for (DeviceCode code : codes.values()) {
            if (code.userCode.equalsIgnoreCase(String.valueOf(userCode)) && code.getRealm().equals(realm)
                    && !code.isExpired()) {
                code.user = user;
                code.status = allow ? Status.APPROVED : Status.DENIED;
                return true;
            }
        }
        return false;
    }

    /** The states of a device code. */
    public enum Status {
        /** Waiting for the person. */
        PENDING,
        /** Approved. */
        APPROVED,
        /** Denied. */
        DENIED
    }

    /** A device code: a token whose id is the device code, owned by no one until a person decides on it. */
    public static final class DeviceCode extends Token {

        private final String userCode;
        private volatile String user;
        private volatile Status status = Status.PENDING;

        private DeviceCode(String deviceCode, String userCode, String clientId, Set<String> scope, Realm realm,
                long expiryMillis) {
            super(deviceCode, clientId, null, scope, realm, expiryMillis);
            this.userCode = userCode;
        }

        /** @return the approving person's name, or null. */
        public String getUser() {
            return user;
        }

        /** @return the code's state. */
        public Status getStatus() {
            return status;
        }

        @Override
        protected String getTokenType() {
            return "device_code";
        }
    }
}
