package listeners;

import android.view.View;

import com.selrora.enviarnumeros.ConfiguracoesActivity;
import com.selrora.enviarnumeros.HistoricoActivity;

/**
 * A button's click handed to its activity; the selector says which: 4 is the settings' "Limpar
 * Histórico Antigo", 5 the history's "Voltar".
 */
public final class ShowClearHistoryListener implements View.OnClickListener {
    private final Object target;
    private final int selector;

    public ShowClearHistoryListener(Object target, int selector) {
        this.target = target;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        if (selector == 4) {
            ConfiguracoesActivity.onClearHistoryClick((ConfiguracoesActivity) target, view);
        } else if (selector == 5) {
            HistoricoActivity.onVoltarClick((HistoricoActivity) target, view);
        }
    }
}
