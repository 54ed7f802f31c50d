package com.selrora.enviarnumeros;

import android.view.View;

/**
 * The delete button of a row of the top-level RegistroAdapter. The selector names the action,
 * and the row has only the one.
 */
public final class RegistroClickListener implements View.OnClickListener {
    private final RegistroAdapter.ViewHolder holder;
    private final RegistroAdapter adapter;

    public RegistroClickListener(RegistroAdapter.ViewHolder holder, RegistroAdapter adapter, int selector) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        RegistroAdapter.ViewHolder.handleExcluirClick(holder, adapter, view);
    }
}
