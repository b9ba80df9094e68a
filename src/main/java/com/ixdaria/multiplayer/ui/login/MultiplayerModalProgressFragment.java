/*
 * Fragment that shows the modal progress layout; setMessage stores a message string, which starts
 * empty.
 */
package com.ixdaria.multiplayer.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixdaria.multiplayer.ui.R;

public class MultiplayerModalProgressFragment extends Fragment {

  private String message = "";

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Inflated with attachToRoot false because the fragment manager adds the returned view to the
    // container itself.
    final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.modal_progress_fragment, container, false);
    return view;
  }

  public void setMessage(final String message) {
    this.message = message;
  }
}
