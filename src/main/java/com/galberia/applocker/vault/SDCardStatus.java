/*
 * Lists the possible outcomes of checking the SD card for use.
 */
package com.galberia.applocker.vault;

public enum SDCardStatus {
    OK,
    NOT_FOUND,
    SAF_PERMISSION_REQUIRED,
    UNMOUNTED,
    WRONG_CARD
}
