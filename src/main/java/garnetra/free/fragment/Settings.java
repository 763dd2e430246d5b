package garnetra.free.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garnetra.free.BuildConfig;
import garnetra.free.R;

/***
 * Settings screen: no setting is named in the app, so it shows the app's name and version
 */
public class Settings extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setPadding(32, 32, 32, 32);
        text.setText(getText(R.string.app_name) + "\n" + getString(R.string.version, BuildConfig.VERSION_NAME));
        return text;
    }
}
