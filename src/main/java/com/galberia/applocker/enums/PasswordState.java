/*
 * Three stages of setting a password: none yet, awaiting confirmation, confirmed.
 */
package com.galberia.applocker.enums;

public enum PasswordState {
    NONE,
    NEED_CONFIRMATION,
    CONFIRMED
}
