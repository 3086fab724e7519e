/*
 * Binds 39 child views of the activity_main layout, plus its FrameLayout root, to typed final
 * fields so callers reach them without repeated lookups. inflate builds the tree from the layout
 * and passes its root to bind; bind can also be called directly on a tree inflated elsewhere. bind
 * looks up every child by id in a fixed order and builds the binding only once all of them are
 * found. The first missing view aborts with a NullPointerException that names its id.
 */
package it.bradalia.mirror.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.bradalia.mirror.AvvisoConPunta;
import it.bradalia.mirror.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot, while the children
 * are read straight from the public final fields.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, with FrameLayout as its static type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as plain View, so any view class under this id passes the lookup in bind, and callers
   * get only View methods.
   */
  @NonNull
  public final View aloneContribuisci;

  @NonNull
  public final LinearLayout bloccoAggiornamento;

  @NonNull
  public final LinearLayout bloccoCondizioni;

  @NonNull
  public final LinearLayout bloccoMoto;

  @NonNull
  public final TextView btnAggiornamentoNascondi;

  @NonNull
  public final TextView btnAggiornamentoNote;

  /**
   * The AppCompatButton fields and the TextView-typed btnMenu and btnAggiornamento views are
   * enforced by bind's typed assignments, so changing a view's class in the layout means changing
   * its type here too.
   */
  @NonNull
  public final AppCompatButton btnApriBluetooth;

  @NonNull
  public final AppCompatButton btnApriWifi;

  @NonNull
  public final AppCompatButton btnCambiaMoto;

  @NonNull
  public final AppCompatButton btnContribuisci;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final AppCompatButton btnNonVediImmagine;

  @NonNull
  public final AppCompatButton btnShareLog;

  @NonNull
  public final AppCompatButton btnStartStop;

  @NonNull
  public final AppCompatButton btnTelegram;

  @NonNull
  public final FrameLayout corniceContribuisci;

  @NonNull
  public final LinearLayout gruppoCodiceMoto;

  @NonNull
  public final LinearLayout gruppoMoto;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ScrollView paginaPrincipale;

  @NonNull
  public final LinearLayout rigaVerde;

  @NonNull
  public final Spinner spinnerMoto;

  @NonNull
  public final TextView txtAggiornamentoTitolo;

  @NonNull
  public final TextView txtAiutoMoto;

  @NonNull
  public final TextView txtAllarmeMenu;

  /**
   * Typed as the project class AvvisoConPunta, so its own methods can be called without a cast.
   */
  @NonNull
  public final AvvisoConPunta txtAvvisoRete;

  @NonNull
  public final TextView txtCodiceMoto;

  @NonNull
  public final TextView txtDettaglioBt;

  @NonNull
  public final TextView txtDettaglioWifi;

  @NonNull
  public final TextView txtIndirizzoProva;

  @NonNull
  public final AvvisoConPunta txtIstruzioneMoto;

  @NonNull
  public final TextView txtProva;

  @NonNull
  public final TextView txtRigaVerde;

  @NonNull
  public final TextView txtScuroAiuto;

  @NonNull
  public final TextView txtSpuntaBt;

  @NonNull
  public final TextView txtSpuntaWifi;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtVersione;

  @NonNull
  public final LinearLayout veloInvioDiagnosi;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. The parameter order must match bind's argument list exactly: many neighbours share a
   * type, so a swap would still compile and silently bind the wrong view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull View aloneContribuisci,
      @NonNull LinearLayout bloccoAggiornamento, @NonNull LinearLayout bloccoCondizioni,
      @NonNull LinearLayout bloccoMoto, @NonNull TextView btnAggiornamentoNascondi,
      @NonNull TextView btnAggiornamentoNote, @NonNull AppCompatButton btnApriBluetooth,
      @NonNull AppCompatButton btnApriWifi, @NonNull AppCompatButton btnCambiaMoto,
      @NonNull AppCompatButton btnContribuisci, @NonNull TextView btnMenu,
      @NonNull AppCompatButton btnNonVediImmagine, @NonNull AppCompatButton btnShareLog,
      @NonNull AppCompatButton btnStartStop, @NonNull AppCompatButton btnTelegram,
      @NonNull FrameLayout corniceContribuisci, @NonNull LinearLayout gruppoCodiceMoto,
      @NonNull LinearLayout gruppoMoto, @NonNull ImageView imgLogo,
      @NonNull ScrollView paginaPrincipale, @NonNull LinearLayout rigaVerde,
      @NonNull Spinner spinnerMoto, @NonNull TextView txtAggiornamentoTitolo,
      @NonNull TextView txtAiutoMoto, @NonNull TextView txtAllarmeMenu,
      @NonNull AvvisoConPunta txtAvvisoRete, @NonNull TextView txtCodiceMoto,
      @NonNull TextView txtDettaglioBt, @NonNull TextView txtDettaglioWifi,
      @NonNull TextView txtIndirizzoProva, @NonNull AvvisoConPunta txtIstruzioneMoto,
      @NonNull TextView txtProva, @NonNull TextView txtRigaVerde, @NonNull TextView txtScuroAiuto,
      @NonNull TextView txtSpuntaBt, @NonNull TextView txtSpuntaWifi, @NonNull TextView txtStatus,
      @NonNull TextView txtVersione, @NonNull LinearLayout veloInvioDiagnosi) {
    this.rootView = rootView;
    this.aloneContribuisci = aloneContribuisci;
    this.bloccoAggiornamento = bloccoAggiornamento;
    this.bloccoCondizioni = bloccoCondizioni;
    this.bloccoMoto = bloccoMoto;
    this.btnAggiornamentoNascondi = btnAggiornamentoNascondi;
    this.btnAggiornamentoNote = btnAggiornamentoNote;
    this.btnApriBluetooth = btnApriBluetooth;
    this.btnApriWifi = btnApriWifi;
    this.btnCambiaMoto = btnCambiaMoto;
    this.btnContribuisci = btnContribuisci;
    this.btnMenu = btnMenu;
    this.btnNonVediImmagine = btnNonVediImmagine;
    this.btnShareLog = btnShareLog;
    this.btnStartStop = btnStartStop;
    this.btnTelegram = btnTelegram;
    this.corniceContribuisci = corniceContribuisci;
    this.gruppoCodiceMoto = gruppoCodiceMoto;
    this.gruppoMoto = gruppoMoto;
    this.imgLogo = imgLogo;
    this.paginaPrincipale = paginaPrincipale;
    this.rigaVerde = rigaVerde;
    this.spinnerMoto = spinnerMoto;
    this.txtAggiornamentoTitolo = txtAggiornamentoTitolo;
    this.txtAiutoMoto = txtAiutoMoto;
    this.txtAllarmeMenu = txtAllarmeMenu;
    this.txtAvvisoRete = txtAvvisoRete;
    this.txtCodiceMoto = txtCodiceMoto;
    this.txtDettaglioBt = txtDettaglioBt;
    this.txtDettaglioWifi = txtDettaglioWifi;
    this.txtIndirizzoProva = txtIndirizzoProva;
    this.txtIstruzioneMoto = txtIstruzioneMoto;
    this.txtProva = txtProva;
    this.txtRigaVerde = txtRigaVerde;
    this.txtScuroAiuto = txtScuroAiuto;
    this.txtSpuntaBt = txtSpuntaBt;
    this.txtSpuntaWifi = txtSpuntaWifi;
    this.txtStatus = txtStatus;
    this.txtVersione = txtVersione;
    this.veloInvioDiagnosi = veloInvioDiagnosi;
  }

  /**
   * Returns the same FrameLayout on every call. The covariant return type spares callers a cast
   * from the View that ViewBinding declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root gets no parent layout params and is left
   * detached for the caller to attach.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attach set to false, even when the caller asked to
    // attach. This makes the returned view the layout's own root rather than the parent, and
    // passing parent still lets it generate LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation. Passing true with a null parent throws
    // NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so a missing view throws only after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Lookups search beneath rootView, and the final cast needs rootView itself to be a FrameLayout.
   * A subtree or a tree from another layout therefore fails on either the null path or that cast.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id; a missing view breaks out and reports that id.
    int id;
    // The block's last statement returns, so control reaches the code after it only through a
    // break, and id then holds the resource id of the lookup that failed.
    missingId: {
      // Lookups stop at the first miss. If both bloccoMoto and txtStatus were absent, id would be
      // R.id.bloccoMoto at the break, and only that name would be reported.
      id = R.id.aloneContribuisci;
      View aloneContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (aloneContribuisci == null) {
        break missingId;
      }

      id = R.id.bloccoAggiornamento;
      // findChildViewById is generic, so its result is cast to the local's declared type on
      // assignment. A view of the wrong class under this id throws ClassCastException here instead
      // of taking the null path.
      LinearLayout bloccoAggiornamento = ViewBindings.findChildViewById(rootView, id);
      if (bloccoAggiornamento == null) {
        break missingId;
      }

      id = R.id.bloccoCondizioni;
      LinearLayout bloccoCondizioni = ViewBindings.findChildViewById(rootView, id);
      if (bloccoCondizioni == null) {
        break missingId;
      }

      id = R.id.bloccoMoto;
      LinearLayout bloccoMoto = ViewBindings.findChildViewById(rootView, id);
      if (bloccoMoto == null) {
        break missingId;
      }

      id = R.id.btnAggiornamentoNascondi;
      TextView btnAggiornamentoNascondi = ViewBindings.findChildViewById(rootView, id);
      if (btnAggiornamentoNascondi == null) {
        break missingId;
      }

      id = R.id.btnAggiornamentoNote;
      TextView btnAggiornamentoNote = ViewBindings.findChildViewById(rootView, id);
      if (btnAggiornamentoNote == null) {
        break missingId;
      }

      id = R.id.btnApriBluetooth;
      AppCompatButton btnApriBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnApriBluetooth == null) {
        break missingId;
      }

      id = R.id.btnApriWifi;
      AppCompatButton btnApriWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnApriWifi == null) {
        break missingId;
      }

      id = R.id.btnCambiaMoto;
      AppCompatButton btnCambiaMoto = ViewBindings.findChildViewById(rootView, id);
      if (btnCambiaMoto == null) {
        break missingId;
      }

      id = R.id.btnContribuisci;
      AppCompatButton btnContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (btnContribuisci == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnNonVediImmagine;
      AppCompatButton btnNonVediImmagine = ViewBindings.findChildViewById(rootView, id);
      if (btnNonVediImmagine == null) {
        break missingId;
      }

      id = R.id.btnShareLog;
      AppCompatButton btnShareLog = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLog == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      AppCompatButton btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      AppCompatButton btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.corniceContribuisci;
      FrameLayout corniceContribuisci = ViewBindings.findChildViewById(rootView, id);
      if (corniceContribuisci == null) {
        break missingId;
      }

      id = R.id.gruppoCodiceMoto;
      LinearLayout gruppoCodiceMoto = ViewBindings.findChildViewById(rootView, id);
      if (gruppoCodiceMoto == null) {
        break missingId;
      }

      id = R.id.gruppoMoto;
      LinearLayout gruppoMoto = ViewBindings.findChildViewById(rootView, id);
      if (gruppoMoto == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.paginaPrincipale;
      ScrollView paginaPrincipale = ViewBindings.findChildViewById(rootView, id);
      if (paginaPrincipale == null) {
        break missingId;
      }

      id = R.id.rigaVerde;
      LinearLayout rigaVerde = ViewBindings.findChildViewById(rootView, id);
      if (rigaVerde == null) {
        break missingId;
      }

      id = R.id.spinnerMoto;
      Spinner spinnerMoto = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMoto == null) {
        break missingId;
      }

      id = R.id.txtAggiornamentoTitolo;
      TextView txtAggiornamentoTitolo = ViewBindings.findChildViewById(rootView, id);
      if (txtAggiornamentoTitolo == null) {
        break missingId;
      }

      id = R.id.txtAiutoMoto;
      TextView txtAiutoMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtAiutoMoto == null) {
        break missingId;
      }

      id = R.id.txtAllarmeMenu;
      TextView txtAllarmeMenu = ViewBindings.findChildViewById(rootView, id);
      if (txtAllarmeMenu == null) {
        break missingId;
      }

      id = R.id.txtAvvisoRete;
      // The layout must place AvvisoConPunta, or a subclass of it, under this id for the typed
      // assignment to succeed.
      AvvisoConPunta txtAvvisoRete = ViewBindings.findChildViewById(rootView, id);
      if (txtAvvisoRete == null) {
        break missingId;
      }

      id = R.id.txtCodiceMoto;
      TextView txtCodiceMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtCodiceMoto == null) {
        break missingId;
      }

      id = R.id.txtDettaglioBt;
      TextView txtDettaglioBt = ViewBindings.findChildViewById(rootView, id);
      if (txtDettaglioBt == null) {
        break missingId;
      }

      id = R.id.txtDettaglioWifi;
      TextView txtDettaglioWifi = ViewBindings.findChildViewById(rootView, id);
      if (txtDettaglioWifi == null) {
        break missingId;
      }

      id = R.id.txtIndirizzoProva;
      TextView txtIndirizzoProva = ViewBindings.findChildViewById(rootView, id);
      if (txtIndirizzoProva == null) {
        break missingId;
      }

      id = R.id.txtIstruzioneMoto;
      AvvisoConPunta txtIstruzioneMoto = ViewBindings.findChildViewById(rootView, id);
      if (txtIstruzioneMoto == null) {
        break missingId;
      }

      id = R.id.txtProva;
      TextView txtProva = ViewBindings.findChildViewById(rootView, id);
      if (txtProva == null) {
        break missingId;
      }

      id = R.id.txtRigaVerde;
      TextView txtRigaVerde = ViewBindings.findChildViewById(rootView, id);
      if (txtRigaVerde == null) {
        break missingId;
      }

      id = R.id.txtScuroAiuto;
      TextView txtScuroAiuto = ViewBindings.findChildViewById(rootView, id);
      if (txtScuroAiuto == null) {
        break missingId;
      }

      id = R.id.txtSpuntaBt;
      TextView txtSpuntaBt = ViewBindings.findChildViewById(rootView, id);
      if (txtSpuntaBt == null) {
        break missingId;
      }

      id = R.id.txtSpuntaWifi;
      TextView txtSpuntaWifi = ViewBindings.findChildViewById(rootView, id);
      if (txtSpuntaWifi == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txtVersione;
      TextView txtVersione = ViewBindings.findChildViewById(rootView, id);
      if (txtVersione == null) {
        break missingId;
      }

      id = R.id.veloInvioDiagnosi;
      // Last lookup. Past this check all 39 locals are non-null, which is what lets the
      // constructor store them unchecked.
      LinearLayout veloInvioDiagnosi = ViewBindings.findChildViewById(rootView, id);
      if (veloInvioDiagnosi == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a FrameLayout. The arguments
      // follow the constructor's parameter order one for one.
      return new ActivityMainBinding((FrameLayout) rootView, aloneContribuisci, bloccoAggiornamento,
          bloccoCondizioni, bloccoMoto, btnAggiornamentoNascondi, btnAggiornamentoNote,
          btnApriBluetooth, btnApriWifi, btnCambiaMoto, btnContribuisci, btnMenu,
          btnNonVediImmagine, btnShareLog, btnStartStop, btnTelegram, corniceContribuisci,
          gruppoCodiceMoto, gruppoMoto, imgLogo, paginaPrincipale, rigaVerde, spinnerMoto,
          txtAggiornamentoTitolo, txtAiutoMoto, txtAllarmeMenu, txtAvvisoRete, txtCodiceMoto,
          txtDettaglioBt, txtDettaglioWifi, txtIndirizzoProva, txtIstruzioneMoto, txtProva,
          txtRigaVerde, txtScuroAiuto, txtSpuntaBt, txtSpuntaWifi, txtStatus, txtVersione,
          veloInvioDiagnosi);
    }
    // getResourceName turns the saved integer into a name of the form package:type/entry, and
    // throws Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing veloInvioDiagnosi the message ends in id/veloInvioDiagnosi.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
