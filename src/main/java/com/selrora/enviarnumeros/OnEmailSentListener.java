/*
 * Callback that reports, through a single boolean, whether an email send attempt succeeded.
 */
package com.selrora.enviarnumeros;

public interface OnEmailSentListener {
    void onEmailSent(boolean success);
}
