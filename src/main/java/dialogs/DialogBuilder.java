package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import ui.DialogParams;

/** Builds an alert dialog from the params that its caller fills in. */
public final class DialogBuilder {
    private final Context context;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setIcon(params.iconId)
                .create();
    }
}
