// Stand-in for the server's certificate utilities.
package com.iplanet.security.x509;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/** Certificate utilities. */
public final class CertUtils {

    private CertUtils() {
    }

    /** Gets an attribute of an X.500 name. */
    public static String getAttributeValue(X500Principal principal, String attributeType) {
        try {
            for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253)).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(attributeType)) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }
}
