/*
 * Binds a mutable list of RegistroDezena records to RecyclerView rows, each showing a record's
 * number and bet plus a delete button. The adapter holds no deletion logic of its own: a click is
 * only forwarded through onExcluirClick. adicionarRegistro, removerRegistro and limparRegistros
 * change the list and send the matching RecyclerView notification. List changes must go through
 * these methods, because getRegistros returns the same list the rows read from.
 */
package com.selrora.enviarnumeros;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RegistroAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, also returned by getRegistros; index 0 is the top row.
     */
    private final List<RegistroDezena> listaDeRegistros;
    private final Function1<RegistroDezena, Unit> onExcluirClick;

    public RegistroAdapter(List<RegistroDezena> listaDeRegistros, Function1<RegistroDezena, Unit> onExcluirClick) {
        Intrinsics.checkNotNullParameter(listaDeRegistros, "listaDeRegistros");
        Intrinsics.checkNotNullParameter(onExcluirClick, "onExcluirClick");
        this.listaDeRegistros = listaDeRegistros;
        this.onExcluirClick = onExcluirClick;
    }

    /**
     * Newest records go to the top. Inserting at 0 and notifying position 0 keeps the rows in step
     * with the list.
     */
    public final void adicionarRegistro(RegistroDezena registroDezena) {
        Intrinsics.checkNotNullParameter(registroDezena, "registro");
        this.listaDeRegistros.add(0, registroDezena);
        notifyItemInserted(0);
    }

    @Override
    /**
     * Returns the total number of items in the data set held by the adapter.
     */
    public int getItemCount() {
        return this.listaDeRegistros.size();
    }

    public final List<RegistroDezena> getRegistros() {
        return this.listaDeRegistros;
    }

    /**
     * Clearing invalidates every position, so the whole data set is reported as changed.
     */
    public final void limparRegistros() {
        this.listaDeRegistros.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Bridges the raw RecyclerView.Adapter signature to the typed overload. The cast holds
        // because the holders passed here are created by onCreateViewHolder.
        onBindViewHolder((ViewHolder) holder, i);
    }

    public final void removerRegistro(RegistroDezena registroDezena) {
        Intrinsics.checkNotNullParameter(registroDezena, "registro");
        // indexOf uses equals and finds the first match. A record not in the list is ignored, and
        // nothing is notified.
        int indexOf = this.listaDeRegistros.indexOf(registroDezena);
        if (indexOf >= 0) {
            this.listaDeRegistros.remove(indexOf);
            notifyItemRemoved(indexOf);
        }
    }

    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Intrinsics.checkNotNullParameter(viewHolder, "holder");
        RegistroDezena registroDezena = this.listaDeRegistros.get(i);
        viewHolder.getNumeroTextView().setText(registroDezena.getNumero());
        // String.valueOf is needed because setText with an int would be read as a string resource
        // id.
        viewHolder.getApostaTextView().setText(String.valueOf(registroDezena.getAposta()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds.layout.item_registro, viewGroup, false);
        Intrinsics.checkNotNull(inflate);
        return new ViewHolder(inflate);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView apostaTextView;
        private final Button btnExcluir;
        private final TextView numeroTextView;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View numeroView = view.findViewById(ResourceIds.id.textViewNumeroRegistro);
            Intrinsics.checkNotNull(numeroView, "findViewById(...)");
            this.numeroTextView = (TextView) numeroView;
            View apostaView = view.findViewById(ResourceIds.id.textViewApostaRegistro);
            Intrinsics.checkNotNull(apostaView, "findViewById(...)");
            this.apostaTextView = (TextView) apostaView;
            View excluirView = view.findViewById(ResourceIds.id.btnExcluir);
            Intrinsics.checkNotNull(excluirView, "findViewById(...)");
            Button button = (Button) excluirView;
            this.btnExcluir = button;
            // The listener is set once per holder and reads the position at click time, so it
            // stays correct after the holder is recycled for another row.
            button.setOnClickListener(v -> handleExcluirClick(this, RegistroAdapter.this, v));
        }

        public static void handleExcluirClick(ViewHolder viewHolder, RegistroAdapter registroAdapter, View view) {
            // NO_POSITION is returned while the holder's item is removed or a layout update is
            // pending, and such clicks are dropped.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                RegistroDezena registroDezena = registroAdapter.listaDeRegistros.get(adapterPosition);
                // Only the callback is invoked. The record stays in the list unless the callback
                // removes it, for example through removerRegistro.
                registroAdapter.onExcluirClick.invoke(registroDezena);
            }
        }

        public final TextView getApostaTextView() {
            return this.apostaTextView;
        }

        public final TextView getNumeroTextView() {
            return this.numeroTextView;
        }
    }
}
