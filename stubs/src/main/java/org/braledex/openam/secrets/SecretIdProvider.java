// Stand-in for the server's interface of a part that lists its secret labels.
package org.braledex.openam.secrets;

import com.google.common.collect.Multimap;

/** Lists the secret labels a part uses, by group; the secrets store accepts mappings only for listed labels. */
public interface SecretIdProvider {

    /** @return the labels that may be mapped globally, by group. */
    Multimap<String, String> getGlobalSingletonSecretIds();

    /** @return the labels that may be mapped in a realm, by group. */
    Multimap<String, String> getRealmSingletonSecretIds();
}
