/*
 * Binds the activity_impostazioni layout to typed fields. inflate builds the view tree and hands
 * its root to bind. bind checks that the single required child btnMenu exists, and exposes the
 * root both through getRoot and as radice.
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

public final class ActivityImpostazioniBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final ScrollView radice;

  private ActivityImpostazioniBinding(@NonNull ScrollView rootView, @NonNull TextView btnMenu,
      @NonNull ScrollView radice) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.radice = radice;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImpostazioniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImpostazioniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false so the layout's own root is returned, while
    // the parent still supplies its layout params. A true flag with a null parent makes the
    // addView call below throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_impostazioni, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImpostazioniBinding bind(@NonNull View rootView) {
    // Each lookup records its id; a missing view breaks out and reports that id.
    int id;
    missingId: {
      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      // radice is the root itself, not a looked-up child, so a root that is not a ScrollView fails
      // this cast with ClassCastException.
      ScrollView radice = (ScrollView) rootView;

      return new ActivityImpostazioniBinding((ScrollView) rootView, btnMenu, radice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
