/*
 * Binds the views of the widget_cursori_dritto layout, rooted in a RiquadroCursori, to final typed
 * fields. These cover two SeekBar controls, their labels and texts, the buttons and the framing
 * containers. It shares ids such as aloneCerchio, cerchio and riquadroAperto with the cursori
 * widget binding; there is no clash, because each binding searches only its own tree. Where that
 * binding has two CursoreVerticale children, this one has a cursoriDritti container and two
 * SeekBars. inflate builds the tree and passes its root to bind, which checks sixteen children by
 * id and returns a full instance or throws, naming the first missing id.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.R;
import it.bradalia.mirror.RiquadroCursori;

/** Classe contenitore per accedere alle componenti del widget dei cursori dritto. */
public final class WidgetCursoriDrittoBinding implements ViewBinding {
    /**
     * Typed as RiquadroCursori, the app's own class, so getRoot returns it without a cast and the
     * layout root must be that class or a subclass.
     */
    @NonNull private final RiquadroCursori rootView;
    @NonNull public final View aloneCerchio;
    @NonNull public final View aloneScuro;
    @NonNull public final TextView btnRegolaWidget;
    @NonNull public final ImageView btnRiduciWidget;
    @NonNull public final TextView btnScuroWidget;
    @NonNull public final FrameLayout cerchio;
    @NonNull public final FrameLayout cerchioChiuso;
    @NonNull public final LinearLayout cursoriDritti;
    @NonNull public final TextView etichettaPrimo;
    @NonNull public final TextView etichettaSecondo;
    @NonNull public final LinearLayout riquadroAperto;
    /**
     * seekAltezza and seekLarghezza must be SeekBar instances or subclasses in the layout, or
     * assignment in bind throws ClassCastException.
     */
    @NonNull public final SeekBar seekAltezza;
    @NonNull public final SeekBar seekLarghezza;
    /**
     * taccaNeutro and the two alone views are plain View, so any view class with these ids is
     * accepted.
     */
    @NonNull public final View taccaNeutro;
    @NonNull public final TextView testoSparisce;
    @NonNull public final TextView testoVerticale;

    /**
     * Private; bind calls it only once all sixteen lookups have returned non-null.
     */
    private WidgetCursoriDrittoBinding(
            @NonNull RiquadroCursori rootView, @NonNull View aloneCerchio, @NonNull View aloneScuro,
            @NonNull TextView btnRegolaWidget, @NonNull ImageView btnRiduciWidget,
            @NonNull TextView btnScuroWidget, @NonNull FrameLayout cerchio, @NonNull FrameLayout cerchioChiuso,
            @NonNull LinearLayout cursoriDritti, @NonNull TextView etichettaPrimo,
            @NonNull TextView etichettaSecondo, @NonNull LinearLayout riquadroAperto,
            @NonNull SeekBar seekAltezza, @NonNull SeekBar seekLarghezza, @NonNull View taccaNeutro,
            @NonNull TextView testoSparisce, @NonNull TextView testoVerticale) {
        this.rootView = rootView;
        this.aloneCerchio = aloneCerchio;
        this.aloneScuro = aloneScuro;
        this.btnRegolaWidget = btnRegolaWidget;
        this.btnRiduciWidget = btnRiduciWidget;
        this.btnScuroWidget = btnScuroWidget;
        this.cerchio = cerchio;
        this.cerchioChiuso = cerchioChiuso;
        this.cursoriDritti = cursoriDritti;
        this.etichettaPrimo = etichettaPrimo;
        this.etichettaSecondo = etichettaSecondo;
        this.riquadroAperto = riquadroAperto;
        this.seekAltezza = seekAltezza;
        this.seekLarghezza = seekLarghezza;
        this.taccaNeutro = taccaNeutro;
        this.testoSparisce = testoSparisce;
        this.testoVerticale = testoVerticale;
    }

    /**
     * Returns the RiquadroCursori that bind received, the top of this tree.
     */
    @Override @NonNull public RiquadroCursori getRoot() { return rootView; }

    /** Crea l'oggetto collegato alle componenti del widget dei cursori. */
    @NonNull public static WidgetCursoriDrittoBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout parameters, and the caller must add it
        // to the screen.
        return inflate(inflater, null, false);
    }

    /** Crea l'oggetto collegato alle componenti del widget dei cursori. */
    @NonNull
    public static WidgetCursoriDrittoBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false so that the returned View is the RiquadroCursori root. A
        // given parent only shapes its layout parameters.
        View root = inflater.inflate(R.layout.widget_cursori_dritto, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Collega l'oggetto-contenitore alle componenti del widget dei cursori dritto. */
    @NonNull
    public static WidgetCursoriDrittoBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so the throw below can name the one that failed.
        int id;
        missingId: {
            // Lookups run in declaration order. A layout lacking both cerchio and testoVerticale
            // is reported as missing cerchio, the earlier one.
            id = R.id.aloneCerchio;
            View aloneCerchio = ViewBindings.findChildViewById(rootView, id);
            if (aloneCerchio == null) break missingId;

            id = R.id.aloneScuro;
            View aloneScuro = ViewBindings.findChildViewById(rootView, id);
            if (aloneScuro == null) break missingId;

            id = R.id.btnRegolaWidget;
            TextView btnRegolaWidget = ViewBindings.findChildViewById(rootView, id);
            if (btnRegolaWidget == null) break missingId;

            id = R.id.btnRiduciWidget;
            ImageView btnRiduciWidget = ViewBindings.findChildViewById(rootView, id);
            if (btnRiduciWidget == null) break missingId;

            id = R.id.btnScuroWidget;
            TextView btnScuroWidget = ViewBindings.findChildViewById(rootView, id);
            if (btnScuroWidget == null) break missingId;

            id = R.id.cerchio;
            FrameLayout cerchio = ViewBindings.findChildViewById(rootView, id);
            if (cerchio == null) break missingId;

            id = R.id.cerchioChiuso;
            FrameLayout cerchioChiuso = ViewBindings.findChildViewById(rootView, id);
            if (cerchioChiuso == null) break missingId;

            id = R.id.cursoriDritti;
            LinearLayout cursoriDritti = ViewBindings.findChildViewById(rootView, id);
            if (cursoriDritti == null) break missingId;

            id = R.id.etichettaPrimo;
            TextView etichettaPrimo = ViewBindings.findChildViewById(rootView, id);
            if (etichettaPrimo == null) break missingId;

            id = R.id.etichettaSecondo;
            TextView etichettaSecondo = ViewBindings.findChildViewById(rootView, id);
            if (etichettaSecondo == null) break missingId;

            id = R.id.riquadroAperto;
            LinearLayout riquadroAperto = ViewBindings.findChildViewById(rootView, id);
            if (riquadroAperto == null) break missingId;

            // A view with this id that is not a SeekBar throws ClassCastException on assignment,
            // not the missing-view message.
            id = R.id.seekAltezza;
            SeekBar seekAltezza = ViewBindings.findChildViewById(rootView, id);
            if (seekAltezza == null) break missingId;

            id = R.id.seekLarghezza;
            SeekBar seekLarghezza = ViewBindings.findChildViewById(rootView, id);
            if (seekLarghezza == null) break missingId;

            id = R.id.taccaNeutro;
            View taccaNeutro = ViewBindings.findChildViewById(rootView, id);
            if (taccaNeutro == null) break missingId;

            id = R.id.testoSparisce;
            TextView testoSparisce = ViewBindings.findChildViewById(rootView, id);
            if (testoSparisce == null) break missingId;

            id = R.id.testoVerticale;
            TextView testoVerticale = ViewBindings.findChildViewById(rootView, id);
            if (testoVerticale == null) break missingId;

            // The root cast throws ClassCastException if the layout's top view is not a
            // RiquadroCursori, even though every child was found.
            return new WidgetCursoriDrittoBinding(
                (RiquadroCursori) rootView, aloneCerchio, aloneScuro, btnRegolaWidget, btnRiduciWidget,
                btnScuroWidget, cerchio, cerchioChiuso, cursoriDritti, etichettaPrimo, etichettaSecondo,
                riquadroAperto, seekAltezza, seekLarghezza, taccaNeutro, testoSparisce, testoVerticale
            );
        }
        // The message ends in the missing id's resource name, for example id/seekLarghezza, and no
        // partly filled binding is returned.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
