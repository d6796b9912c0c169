package com.dalrilio.pulse;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.webkit.WebView;

/**
 * A WebView that exposes no content to autofill services and ignores
 * any values they try to fill in.
 */
final class RecoveryGuardedWebView extends WebView {
  RecoveryGuardedWebView(Context context) { super(context); }

  @Override public void onProvideAutofillStructure(ViewStructure structure, int flags) { opaque(structure); }
  /**
   * The virtual path is flattened too; otherwise page fields could be reported as child nodes.
   */
  @Override public void onProvideAutofillVirtualStructure(ViewStructure structure, int flags) { opaque(structure); }
  /**
   * Empty bodies drop every value an autofill service sends, so nothing reaches the page.
   */
  @Override public void autofill(SparseArray<AutofillValue> values) {}
  @Override public void autofill(AutofillValue value) {}

  // Reports this view as a single node with no autofill type and no children.
  private void opaque(ViewStructure structure) {
    // Keeps this view's own id so the node still maps to it.
    structure.setAutofillId(getAutofillId());
    structure.setAutofillType(AUTOFILL_TYPE_NONE);
    structure.setChildCount(0);
  }
}
