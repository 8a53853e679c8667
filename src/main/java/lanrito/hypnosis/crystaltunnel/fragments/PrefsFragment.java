package lanrito.hypnosis.crystaltunnel.fragments;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

public class PrefsFragment extends PreferenceFragmentCompat {

    /**
     * The XML resource id is kept in a static field, not in the arguments, so every instance uses
     * the id from the most recent call to either factory.
     */
    public static PrefsFragment newInstance(String pageId, int xmlToSet) {
        m_xmlToSet = xmlToSet;
        PrefsFragment prefsFragment = new PrefsFragment();
        Bundle b = new Bundle();
        b.putString(PAGE_ID, pageId);
        prefsFragment.setArguments(b);
        // m_currentInstance always points at the fragment most recently built by either factory.
        m_currentInstance = prefsFragment;
        return prefsFragment;
    }

    public static PrefsFragment newInstance(int xmlToSet) {
        m_xmlToSet = xmlToSet;
        m_currentInstance = new PrefsFragment();
        return m_currentInstance;
    }

    public static PrefsFragment m_currentInstance;

    public PrefsFragment() {
        // Required empty public constructor
    }

    private static final String PAGE_ID = "Settings";
    private static int m_xmlToSet;

    /**
     * The hosting activity must implement OnPreferenceCreated and the fragment must be attached,
     * or the callback at the end throws.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        /*
        load the settings from the XML resource
        */
        try {
            /*  the preference hierarchy defined in the resource is inflated
            and attached to the PreferenceScreen.
            */
            setPreferencesFromResource(m_xmlToSet, rootKey);
        } catch (Exception e) {
            // If inflating fails, the resource is added to the existing hierarchy instead; a
            // missing resource there is only logged.
            try {
                addPreferencesFromResource(m_xmlToSet);
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
            }
        }
        /*
        notify the hosting activity
         */
        ((OnPreferenceCreated) Objects.requireNonNull(getActivity())).postPreferenceCreation();
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Implemented by the hosting activity; called after loading, even when loading failed.
     */
    public interface OnPreferenceCreated {
        void postPreferenceCreation();
    }
}
