/*
 * Supplies a Context; InAppActivity returns itself.
 */
package lanrito.hypnosis.crystaltunnel.contexts;

import android.content.Context;

public interface IBaseActivity {

    Context getContext();
}
