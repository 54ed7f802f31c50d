package com.selrora.enviarnumeros;

import android.content.Context;

/**
 * Sends the bets by e-mail. MainActivity only creates it; nothing calls it yet.
 */
public final class EmailSender {
    public EmailSender(Context context) {
    }
}
