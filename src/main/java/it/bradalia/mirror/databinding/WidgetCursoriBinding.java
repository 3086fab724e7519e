/*
 * Binds the views of the widget_cursori layout, whose root is a RadiceWidget, to final typed
 * fields. These give callers direct access to the two CursoreVerticale children, their labels, the
 * buttons and the framing containers. inflate builds the tree and feeds its root to bind, and bind
 * may also run on a tree created elsewhere. bind looks up fifteen children in the order the fields
 * are declared and builds the object only if every one is present; otherwise it throws with the
 * name of the first missing id. Several fields use the app's own view classes, so the layout must
 * declare those classes or subclasses of them for the casts to succeed.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.CursoreVerticale;
import it.bradalia.mirror.R;
import it.bradalia.mirror.RadiceWidget;
import it.bradalia.mirror.RiquadroCursori;

/** Classe contenitore per accedere alle componenti del widget dei cursori. */
public final class WidgetCursoriBinding implements ViewBinding {
    /**
     * Typed as RadiceWidget, so getRoot gives callers the app's own root class without a cast.
     */
    @NonNull private final RadiceWidget rootView;
    /**
     * aloneCerchio and aloneScuro are typed as plain View, so any view class with these ids is
     * accepted.
     */
    @NonNull public final View aloneCerchio;
    @NonNull public final View aloneScuro;
    @NonNull public final TextView btnRegolaWidget;
    @NonNull public final ImageView btnRiduciWidget;
    @NonNull public final TextView btnScuroWidget;
    @NonNull public final FrameLayout cerchio;
    @NonNull public final FrameLayout cerchioChiuso;
    @NonNull public final CursoreVerticale cursorePrimo;
    @NonNull public final CursoreVerticale cursoreSecondo;
    @NonNull public final TextView etichettaPrimo;
    @NonNull public final TextView etichettaSecondo;
    @NonNull public final ImageView logoPistoni;
    @NonNull public final RiquadroCursori manigliaIcona;
    @NonNull public final FrameLayout rigaInCima;
    @NonNull public final LinearLayout riquadroAperto;

    /**
     * Private; bind is the only caller and has already proven every argument non-null.
     */
    private WidgetCursoriBinding(
            @NonNull RadiceWidget rootView, @NonNull View aloneCerchio, @NonNull View aloneScuro,
            @NonNull TextView btnRegolaWidget, @NonNull ImageView btnRiduciWidget,
            @NonNull TextView btnScuroWidget, @NonNull FrameLayout cerchio, @NonNull FrameLayout cerchioChiuso,
            @NonNull CursoreVerticale cursorePrimo, @NonNull CursoreVerticale cursoreSecondo,
            @NonNull TextView etichettaPrimo, @NonNull TextView etichettaSecondo, @NonNull ImageView logoPistoni,
            @NonNull RiquadroCursori manigliaIcona, @NonNull FrameLayout rigaInCima,
            @NonNull LinearLayout riquadroAperto) {
        this.rootView = rootView;
        this.aloneCerchio = aloneCerchio;
        this.aloneScuro = aloneScuro;
        this.btnRegolaWidget = btnRegolaWidget;
        this.btnRiduciWidget = btnRiduciWidget;
        this.btnScuroWidget = btnScuroWidget;
        this.cerchio = cerchio;
        this.cerchioChiuso = cerchioChiuso;
        this.cursorePrimo = cursorePrimo;
        this.cursoreSecondo = cursoreSecondo;
        this.etichettaPrimo = etichettaPrimo;
        this.etichettaSecondo = etichettaSecondo;
        this.logoPistoni = logoPistoni;
        this.manigliaIcona = manigliaIcona;
        this.rigaInCima = rigaInCima;
        this.riquadroAperto = riquadroAperto;
    }

    /**
     * Narrows ViewBinding's getRoot to RadiceWidget, which is the same object bind received.
     */
    @Override @NonNull public RadiceWidget getRoot() { return rootView; }

    /** Crea l'oggetto collegato alle componenti del widget dei cursori. */
    @NonNull public static WidgetCursoriBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout parameters, and the caller must attach
        // it itself.
        return inflate(inflater, null, false);
    }

    /** Crea l'oggetto collegato alle componenti del widget dei cursori. */
    @NonNull
    public static WidgetCursoriBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so that the returned View is the RadiceWidget root itself. A
        // given parent only shapes its layout parameters.
        View root = inflater.inflate(R.layout.widget_cursori, parent, false);
        // parent must be non-null whenever attachToParent is true, or this throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /** Collega l'oggetto-contenitore alle componenti del widget dei cursori. */
    @NonNull
    public static WidgetCursoriBinding bind(@NonNull View rootView) {
        // Tracks the id being looked up, so the throw below names the exact view that broke out of
        // the block.
        int id;
        missingId: {
            // Lookups run in this fixed order. If aloneScuro and logoPistoni are both absent, the
            // message reports aloneScuro, the earlier one.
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

            // This id must be backed by a CursoreVerticale or a subclass. Any other class fails
            // with ClassCastException on assignment, not with the missing-view message.
            id = R.id.cursorePrimo;
            CursoreVerticale cursorePrimo = ViewBindings.findChildViewById(rootView, id);
            if (cursorePrimo == null) break missingId;

            id = R.id.cursoreSecondo;
            CursoreVerticale cursoreSecondo = ViewBindings.findChildViewById(rootView, id);
            if (cursoreSecondo == null) break missingId;

            id = R.id.etichettaPrimo;
            TextView etichettaPrimo = ViewBindings.findChildViewById(rootView, id);
            if (etichettaPrimo == null) break missingId;

            id = R.id.etichettaSecondo;
            TextView etichettaSecondo = ViewBindings.findChildViewById(rootView, id);
            if (etichettaSecondo == null) break missingId;

            id = R.id.logoPistoni;
            ImageView logoPistoni = ViewBindings.findChildViewById(rootView, id);
            if (logoPistoni == null) break missingId;

            id = R.id.manigliaIcona;
            // Here RiquadroCursori is a child view, while the cursori dritto binding uses the same
            // class as its root.
            RiquadroCursori manigliaIcona = ViewBindings.findChildViewById(rootView, id);
            if (manigliaIcona == null) break missingId;

            id = R.id.rigaInCima;
            FrameLayout rigaInCima = ViewBindings.findChildViewById(rootView, id);
            if (rigaInCima == null) break missingId;

            id = R.id.riquadroAperto;
            LinearLayout riquadroAperto = ViewBindings.findChildViewById(rootView, id);
            if (riquadroAperto == null) break missingId;

            // The root is cast to RadiceWidget, so a layout with another root class throws
            // ClassCastException here, after all fifteen lookups have passed.
            return new WidgetCursoriBinding(
                (RadiceWidget) rootView, aloneCerchio, aloneScuro, btnRegolaWidget, btnRiduciWidget, btnScuroWidget,
                cerchio, cerchioChiuso, cursorePrimo, cursoreSecondo, etichettaPrimo, etichettaSecondo, logoPistoni,
                manigliaIcona, rigaInCima, riquadroAperto
            );
        }
        // The message carries the full resource name of the first missing id, such as one ending
        // in id/rigaInCima, and no partial binding is returned.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
