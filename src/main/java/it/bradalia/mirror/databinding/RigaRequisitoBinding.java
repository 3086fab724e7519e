/*
 * Gives typed access to the views of one requirements row. Both inflate methods load
 * R.layout.riga_requisito and pass the root to bind. bind looks up the four child views by id and
 * either builds the binding or throws, naming the first id it could not find.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/** Classe contenitore per accedere alle componenti di una riga dei requisiti. */
public final class RigaRequisitoBinding implements ViewBinding {
    /**
     * The inflated root, returned by getRoot; the four public fields are its children.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final AppCompatButton btnSistema;
    @NonNull public final TextView txtPerche;
    @NonNull public final TextView txtSegno;
    @NonNull public final TextView txtTitolo;

    private RigaRequisitoBinding(
            @NonNull LinearLayout rootView, @NonNull AppCompatButton btnSistema,
            @NonNull TextView txtPerche, @NonNull TextView txtSegno, @NonNull TextView txtTitolo) {
        this.rootView = rootView;
        this.btnSistema = btnSistema;
        this.txtPerche = txtPerche;
        this.txtSegno = txtSegno;
        this.txtTitolo = txtTitolo;
    }

    @Override @NonNull public LinearLayout getRoot() { return rootView; }

    /** Crea l'oggetto collegato alle componenti della riga. */
    @NonNull public static RigaRequisitoBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root gets no LayoutParams from a container and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    /** Crea l'oggetto collegato alle componenti della riga; il genitore dà solo i LayoutParams. */
    @NonNull
    public static RigaRequisitoBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false so the parent only supplies LayoutParams; attaching is
        // done by hand on the next line. This means attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.riga_requisito, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Collega l'oggetto-contenitore alle componenti della riga. */
    @NonNull
    public static RigaRequisitoBinding bind(@NonNull View rootView) {
        // Holds the id of the last lookup, so the exception below can name the view that was
        // missing.
        int id;
        // Any break leaves this block and falls through to the throw; only a full set of views
        // reaches the return.
        missingId: {
            id = R.id.btnSistema;
            AppCompatButton btnSistema = ViewBindings.findChildViewById(rootView, id);
            if (btnSistema == null) break missingId;

            id = R.id.txtPerche;
            TextView txtPerche = ViewBindings.findChildViewById(rootView, id);
            if (txtPerche == null) break missingId;

            id = R.id.txtSegno;
            TextView txtSegno = ViewBindings.findChildViewById(rootView, id);
            if (txtSegno == null) break missingId;

            id = R.id.txtTitolo;
            TextView txtTitolo = ViewBindings.findChildViewById(rootView, id);
            if (txtTitolo == null) break missingId;

            // The root must be a LinearLayout, or this cast fails.
            return new RigaRequisitoBinding((LinearLayout) rootView, btnSistema, txtPerche, txtSegno, txtTitolo);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
