/*
 * Binds the ten views of the menu_tendina layout, under a ScrollView root, to final typed fields
 * of one object. inflate builds the tree and passes its root to bind, and bind can also run on a
 * tree built elsewhere. bind finds each child by id in the order the fields are declared. It
 * either returns a complete instance or throws, naming the first id it could not find.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/** Classe contenitore per accedere alle componenti del menu a tendina. */
public final class MenuTendinaBinding implements ViewBinding {
    /**
     * The root is reachable only through getRoot; there is no separate public field for it.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final TextView allarmePermessi;
    @NonNull public final TextView spuntaHome;
    @NonNull public final TextView spuntaPermessi;
    @NonNull public final TextView spuntaPlugin;
    @NonNull public final TextView voceHome;
    @NonNull public final TextView voceLingua;
    @NonNull public final TextView vocePermessi;
    @NonNull public final TextView vocePlugin;
    @NonNull public final TextView vocePrecedenti;
    @NonNull public final TextView voceSupporto;

    /**
     * Private; bind is the only caller and has already checked every argument for null.
     */
    private MenuTendinaBinding(
            @NonNull ScrollView rootView, @NonNull TextView allarmePermessi, @NonNull TextView spuntaHome,
            @NonNull TextView spuntaPermessi, @NonNull TextView spuntaPlugin, @NonNull TextView voceHome,
            @NonNull TextView voceLingua, @NonNull TextView vocePermessi, @NonNull TextView vocePlugin,
            @NonNull TextView vocePrecedenti, @NonNull TextView voceSupporto) {
        this.rootView = rootView;
        this.allarmePermessi = allarmePermessi;
        this.spuntaHome = spuntaHome;
        this.spuntaPermessi = spuntaPermessi;
        this.spuntaPlugin = spuntaPlugin;
        this.voceHome = voceHome;
        this.voceLingua = voceLingua;
        this.vocePermessi = vocePermessi;
        this.vocePlugin = vocePlugin;
        this.vocePrecedenti = vocePrecedenti;
        this.voceSupporto = voceSupporto;
    }

    @Override @NonNull public ScrollView getRoot() { return rootView; }

    /** Crea l'oggetto collegato alle componenti del menu a tendina. */
    @NonNull public static MenuTendinaBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the returned root has no layout parameters from a container until the
        // caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    /** Crea l'oggetto collegato alle componenti del menu a tendina. */
    @NonNull
    public static MenuTendinaBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is forced false so that inflate returns the layout root itself. parent,
        // when given, only shapes the root's layout parameters.
        View root = inflater.inflate(R.layout.menu_tendina, parent, false);
        // Requires a non-null parent when attachToParent is true; otherwise this call throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Collega l'oggetto-contenitore alle componenti del menu a tendina. */
    @NonNull
    public static MenuTendinaBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so the throw below can report which id failed.
        int id;
        missingId: {
            // The order of lookups decides the reported id. If spuntaHome and voceLingua are both
            // absent, the message names spuntaHome.
            id = R.id.allarmePermessi;
            // A view that has this id but is not a TextView fails with ClassCastException on
            // assignment, not with the missing-view message.
            TextView allarmePermessi = ViewBindings.findChildViewById(rootView, id);
            if (allarmePermessi == null) break missingId;

            id = R.id.spuntaHome;
            TextView spuntaHome = ViewBindings.findChildViewById(rootView, id);
            if (spuntaHome == null) break missingId;

            id = R.id.spuntaPermessi;
            TextView spuntaPermessi = ViewBindings.findChildViewById(rootView, id);
            if (spuntaPermessi == null) break missingId;

            id = R.id.spuntaPlugin;
            TextView spuntaPlugin = ViewBindings.findChildViewById(rootView, id);
            if (spuntaPlugin == null) break missingId;

            id = R.id.voceHome;
            TextView voceHome = ViewBindings.findChildViewById(rootView, id);
            if (voceHome == null) break missingId;

            id = R.id.voceLingua;
            TextView voceLingua = ViewBindings.findChildViewById(rootView, id);
            if (voceLingua == null) break missingId;

            id = R.id.vocePermessi;
            TextView vocePermessi = ViewBindings.findChildViewById(rootView, id);
            if (vocePermessi == null) break missingId;

            id = R.id.vocePlugin;
            TextView vocePlugin = ViewBindings.findChildViewById(rootView, id);
            if (vocePlugin == null) break missingId;

            id = R.id.vocePrecedenti;
            TextView vocePrecedenti = ViewBindings.findChildViewById(rootView, id);
            if (vocePrecedenti == null) break missingId;

            id = R.id.voceSupporto;
            TextView voceSupporto = ViewBindings.findChildViewById(rootView, id);
            if (voceSupporto == null) break missingId;

            // The root cast throws ClassCastException if the layout's top view is not a
            // ScrollView, even after all ten children were found.
            return new MenuTendinaBinding(
                (ScrollView) rootView, allarmePermessi, spuntaHome, spuntaPermessi, spuntaPlugin, voceHome,
                voceLingua, vocePermessi, vocePlugin, vocePrecedenti, voceSupporto
            );
        }
        // getResourceName turns the numeric id into its name, so the message reads like
        // "…:id/voceSupporto" instead of a bare number.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
