/*
 * Binds the views of the permessi screen layout to final typed fields of one object, so callers
 * reach each view without their own id lookups. inflate builds the tree from
 * R.layout.activity_permessi and passes its root to bind. bind can also be called directly on a
 * tree the caller already holds. bind looks up fourteen children by id in a fixed order and builds
 * the instance only when all are found; otherwise it throws, naming the first missing id. The
 * fields are set once, so one instance stays tied to the single tree it was bound to.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;

/** Classe contenitore per accedere alle componenti dello schermo dei permessi. */
public final class ActivityPermessiBinding implements ViewBinding {
    /**
     * This is the same ScrollView object as the public radice field, because bind passes the root
     * for both, so getRoot() and radice are interchangeable.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final TextView btnMenu;
    @NonNull public final AppCompatButton btnProduttore;
    @NonNull public final AppCompatButton btnReteTolta;
    @NonNull public final AppCompatButton btnTornaHome;
    @NonNull public final LinearLayout cartaAndroidVecchio;
    @NonNull public final LinearLayout cartaProduttore;
    @NonNull public final LinearLayout cartaReteTolta;
    @NonNull public final LinearLayout elencoRequisiti;
    @NonNull public final TextView notaSchermo;
    @NonNull public final ScrollView radice;
    @NonNull public final TextView txtAndroidVecchio;
    @NonNull public final TextView txtIntro;
    @NonNull public final TextView txtProduttoreTesto;
    @NonNull public final TextView txtProduttoreTitolo;
    @NonNull public final TextView txtReteToltaPercorso;

    /**
     * Only bind calls this, after checking every lookup, so no field is ever null.
     */
    private ActivityPermessiBinding(
            @NonNull ScrollView rootView, @NonNull TextView btnMenu, @NonNull AppCompatButton btnProduttore,
            @NonNull AppCompatButton btnReteTolta, @NonNull AppCompatButton btnTornaHome,
            @NonNull LinearLayout cartaAndroidVecchio, @NonNull LinearLayout cartaProduttore,
            @NonNull LinearLayout cartaReteTolta, @NonNull LinearLayout elencoRequisiti,
            @NonNull TextView notaSchermo, @NonNull ScrollView radice, @NonNull TextView txtAndroidVecchio,
            @NonNull TextView txtIntro, @NonNull TextView txtProduttoreTesto,
            @NonNull TextView txtProduttoreTitolo, @NonNull TextView txtReteToltaPercorso) {
        this.rootView = rootView;
        this.btnMenu = btnMenu;
        this.btnProduttore = btnProduttore;
        this.btnReteTolta = btnReteTolta;
        this.btnTornaHome = btnTornaHome;
        this.cartaAndroidVecchio = cartaAndroidVecchio;
        this.cartaProduttore = cartaProduttore;
        this.cartaReteTolta = cartaReteTolta;
        this.elencoRequisiti = elencoRequisiti;
        this.notaSchermo = notaSchermo;
        this.radice = radice;
        this.txtAndroidVecchio = txtAndroidVecchio;
        this.txtIntro = txtIntro;
        this.txtProduttoreTesto = txtProduttoreTesto;
        this.txtProduttoreTitolo = txtProduttoreTitolo;
        this.txtReteToltaPercorso = txtReteToltaPercorso;
    }

    /**
     * With inflate, this is the top view of the inflated layout, and it is the one to add to the
     * screen.
     */
    @Override @NonNull public ScrollView getRoot() { return rootView; }

    /** Crea l'oggetto collegato alle componenti dello schermo. */
    @NonNull public static ActivityPermessiBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout parameters from a container, and the caller must
        // add it to the screen itself.
        return inflate(inflater, null, false);
    }

    /** Crea l'oggetto collegato alle componenti dello schermo. */
    @NonNull
    public static ActivityPermessiBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the returned View is the layout's own root and not the
        // parent. A given parent still shapes the root's layout parameters.
        View root = inflater.inflate(R.layout.activity_permessi, parent, false);
        // Precondition: parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException here.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Collega l'oggetto-contenitore alle componenti dello schermo. */
    @NonNull
    public static ActivityPermessiBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it holds exactly the id that was missing, for
        // the message below.
        int id;
        // Each break leaves this labeled block and falls through to the throw; only a run with
        // every lookup found reaches the return inside.
        missingId: {
            id = R.id.btnMenu;
            // findChildViewById is generic, so a view that has this id but another class fails
            // with ClassCastException on assignment, not with a break.
            TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) break missingId;

            // Lookup order decides which id is reported. If both btnProduttore and txtIntro are
            // absent, the message names btnProduttore.
            id = R.id.btnProduttore;
            AppCompatButton btnProduttore = ViewBindings.findChildViewById(rootView, id);
            if (btnProduttore == null) break missingId;

            id = R.id.btnReteTolta;
            AppCompatButton btnReteTolta = ViewBindings.findChildViewById(rootView, id);
            if (btnReteTolta == null) break missingId;

            id = R.id.btnTornaHome;
            AppCompatButton btnTornaHome = ViewBindings.findChildViewById(rootView, id);
            if (btnTornaHome == null) break missingId;

            id = R.id.cartaAndroidVecchio;
            LinearLayout cartaAndroidVecchio = ViewBindings.findChildViewById(rootView, id);
            if (cartaAndroidVecchio == null) break missingId;

            id = R.id.cartaProduttore;
            LinearLayout cartaProduttore = ViewBindings.findChildViewById(rootView, id);
            if (cartaProduttore == null) break missingId;

            id = R.id.cartaReteTolta;
            LinearLayout cartaReteTolta = ViewBindings.findChildViewById(rootView, id);
            if (cartaReteTolta == null) break missingId;

            id = R.id.elencoRequisiti;
            LinearLayout elencoRequisiti = ViewBindings.findChildViewById(rootView, id);
            if (elencoRequisiti == null) break missingId;

            id = R.id.notaSchermo;
            TextView notaSchermo = ViewBindings.findChildViewById(rootView, id);
            if (notaSchermo == null) break missingId;

            // radice is the root itself, not a child, so it is cast instead of looked up. A root
            // that is not a ScrollView throws ClassCastException here, after the nine earlier
            // lookups have already passed.
            ScrollView radice = (ScrollView) rootView;

            id = R.id.txtAndroidVecchio;
            TextView txtAndroidVecchio = ViewBindings.findChildViewById(rootView, id);
            if (txtAndroidVecchio == null) break missingId;

            id = R.id.txtIntro;
            TextView txtIntro = ViewBindings.findChildViewById(rootView, id);
            if (txtIntro == null) break missingId;

            id = R.id.txtProduttoreTesto;
            TextView txtProduttoreTesto = ViewBindings.findChildViewById(rootView, id);
            if (txtProduttoreTesto == null) break missingId;

            id = R.id.txtProduttoreTitolo;
            TextView txtProduttoreTitolo = ViewBindings.findChildViewById(rootView, id);
            if (txtProduttoreTitolo == null) break missingId;

            id = R.id.txtReteToltaPercorso;
            TextView txtReteToltaPercorso = ViewBindings.findChildViewById(rootView, id);
            if (txtReteToltaPercorso == null) break missingId;

            // Reached only when all fourteen lookups returned non-null. The root is cast again for
            // rootView; it is the same object as radice.
            return new ActivityPermessiBinding(
                (ScrollView) rootView, btnMenu, btnProduttore, btnReteTolta, btnTornaHome, cartaAndroidVecchio,
                cartaProduttore, cartaReteTolta, elencoRequisiti, notaSchermo, radice, txtAndroidVecchio, txtIntro,
                txtProduttoreTesto, txtProduttoreTitolo, txtReteToltaPercorso
            );
        }
        // No partly built binding ever escapes. For example, a layout without txtIntro yields a
        // message ending in id/txtIntro.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
