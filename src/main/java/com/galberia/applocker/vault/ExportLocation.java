/*
 * Lists the three destinations a vault file can be exported to.
 */
package com.galberia.applocker.vault;

public enum ExportLocation {
    ORIGINAL_LOCATION,
    INTERNAL_VAULT_FOLDER,
    SD_CARD_VAULT_FOLDER
}
