package face.verify.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The face screen: shows the default face fragment. The loading screen starts it.
 */
public class FaceVerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.primary);
        setContentView(container);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.primary, new VerifyFragment()).commit();
        }
    }

    /**
     * The back key goes to the fragment's close callback, not to the default finish.
     */
    @Override
    public void onBackPressed() {
        VerifyFragment fragment = (VerifyFragment) getFragmentManager().findFragmentById(android.R.id.primary);
        if (fragment != null && fragment.closeCallBack != null) {
            fragment.closeCallBack.onBack();
        }
    }
}
