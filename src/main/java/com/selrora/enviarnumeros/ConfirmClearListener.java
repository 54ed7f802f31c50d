package com.selrora.enviarnumeros;

import android.content.DialogInterface;

/**
 * The "Sim, Apagar" button of the clear-history dialog. The selector names the action, and
 * ConfiguracoesActivity has only the one.
 */
public final class ConfirmClearListener implements DialogInterface.OnClickListener {
    private final ConfiguracoesActivity activity;

    public ConfirmClearListener(ConfiguracoesActivity activity, int selector) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfiguracoesActivity.onConfirmClearHistory(activity, dialog, which);
    }
}
