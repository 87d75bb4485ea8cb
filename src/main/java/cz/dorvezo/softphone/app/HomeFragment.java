package cz.dorvezo.softphone.app;

import android.support.v4.app.Fragment;

import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * A tab shown by HomeActivity. While shown it is registered with the engine for the listeners
 * its subclass implements.
 */
public class HomeFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        Listeners.register(this);
    }

    @Override
    public void onStop() {
        Listeners.unregister(this);
        super.onStop();
    }

    /**
     * @return true when the fragment consumed the Back press; a plain tab leaves it to the activity
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The SOFT_INPUT_* mode HomeActivity applies while this tab is shown; by default the window's own.
     */
    protected int getSoftInputMode() {
        return requireActivity().getWindow().getAttributes().softInputMode;
    }
}
