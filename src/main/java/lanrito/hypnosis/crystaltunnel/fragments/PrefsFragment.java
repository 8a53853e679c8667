package lanrito.hypnosis.crystaltunnel.fragments;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

public class PrefsFragment extends PreferenceFragmentCompat {

    /**
     * The XML resource id is kept in the arguments, so each instance, also one the system
     * recreates, inflates its own.
     */
    public static PrefsFragment newInstance(String pageId, int xmlToSet) {
        PrefsFragment prefsFragment = new PrefsFragment();
        Bundle b = new Bundle();
        b.putString(PAGE_ID, pageId);
        b.putInt(XML_TO_SET, xmlToSet);
        prefsFragment.setArguments(b);
        // m_currentInstance always points at the fragment most recently built by either factory.
        m_currentInstance = prefsFragment;
        return prefsFragment;
    }

    public static PrefsFragment newInstance(int xmlToSet) {
        Bundle b = new Bundle();
        b.putInt(XML_TO_SET, xmlToSet);
        m_currentInstance = new PrefsFragment();
        m_currentInstance.setArguments(b);
        return m_currentInstance;
    }

    public static PrefsFragment m_currentInstance;

    public PrefsFragment() {
        // Required empty public constructor
    }

    private static final String PAGE_ID = "Settings";
    private static final String XML_TO_SET = "xmlToSet";

    /**
     * The hosting activity must implement OnPreferenceCreated and the fragment must be attached,
     * or the callback at the end throws.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int xmlToSet = requireArguments().getInt(XML_TO_SET);
        /*
        load the settings from the XML resource
        */
        try {
            /*  the preference hierarchy defined in the resource is inflated
            and attached to the PreferenceScreen.
            */
            setPreferencesFromResource(xmlToSet, rootKey);
        } catch (Exception e) {
            // If inflating fails, the resource is added to the existing hierarchy instead; a
            // missing resource there is only logged.
            try {
                addPreferencesFromResource(xmlToSet);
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
